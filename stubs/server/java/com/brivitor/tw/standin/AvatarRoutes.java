// Part of the stand-in backend: the avatar. updateUserDate takes the account's picture (multipart
// "imageFile"), keeps it and serves it; its address is the account's imageUrl from then on (the
// login reply and getUserInfo give it).
package com.brivitor.tw.standin;

final class AvatarRoutes {
    static final String AVATAR_PATH = "/standin/avatar/";

    private AvatarRoutes() {
    }

    static void register(BackendServer server) {
        State state = server.state;

        server.route("/osfingerauth/user/updateUserDate.html", request -> {
            State.Account account = state.session(request);
            if (account == null) return PadRoutes.sessionExpired();
            byte[] picture = request.files.get("imageFile");
            if (picture == null || picture.length == 0) {
                return BackendServer.error("1", "No picture was received");
            }
            state.avatars.put(account.userId, picture);
            // A new address for each picture, so no cache shows the old one.
            account.imageUrl = server.url() + AVATAR_PATH + account.userId + "-" + state.requests.size() + ".jpg";
            return BackendServer.ok("Your avatar has been updated");
        });

        server.route(AVATAR_PATH, request -> {
            String name = request.path.substring(AVATAR_PATH.length());
            byte[] picture = null;
            try {
                picture = state.avatars.get(Integer.parseInt(name.substring(0, name.indexOf('-'))));
            } catch (RuntimeException ignored) {
            }
            if (picture == null) {
                return new BackendServer.Reply(404, "text/plain", "no such avatar".getBytes());
            }
            boolean png = picture.length > 3 && picture[1] == 'P' && picture[2] == 'N' && picture[3] == 'G';
            return new BackendServer.Reply(200, png ? "image/png" : "image/jpeg", picture);
        });
    }
}
