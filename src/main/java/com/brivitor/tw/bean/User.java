/*
 * Write-only profile holder: the five fields are set one by one through setters, and nothing in
 * this class reads them back.
 */
package com.brivitor.tw.bean;

/** A third-party (Facebook) profile. */
public class User {

    private String id;
    private String name;
    private String email;
    private String gender;
    private String photo;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
