#!/usr/bin/env bash
# Builds the native engine stand-in into the folder given.
mkdir -p "$1"
