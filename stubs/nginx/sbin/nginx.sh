#!/usr/bin/env bash
# Stand-in for the nginx.sh control script beside the Nginx binary (stubs/nginx): it passes its
# arguments on to sbin/nginx.
exec "$(dirname "$0")/nginx" "$@"
