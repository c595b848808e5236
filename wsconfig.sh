#!/usr/bin/env bash
# Starts the connector installer the way its users run it: java -jar wsconfig.jar from
# <root>/cfusion/runtime/lib of the application server's tree. That tree is the stand-in in
# stubs/appserver, laid out in $WSCONFIG_ROOT (default: target/appserver) on the first run.
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=${WSCONFIG_ROOT:-$here/target/appserver}
jar=$here/target/wsconfig.jar
[ -f "$jar" ] || (cd "$here" && mvn -B -q -DskipTests package)
if [ ! -d "$root/config" ]; then
  mkdir -p "$root"
  cp -r "$here/stubs/appserver/." "$root/"
  sed -i "s|@ROOT@|$root|g" "$root/config/instances.xml"
fi
lib=$root/cfusion/runtime/lib
if [ ! -f "$lib/wsconfig.jar" ] || [ "$jar" -nt "$lib/wsconfig.jar" ]; then
  # The connector binaries are read out of wsconfig.jar: Debian's mod_jk for Apache 2.4, and
  # the placeholder for the Nginx AJP module.
  stage=$(mktemp -d)
  prebuilt=connectors/%s/intel-linux64/prebuilt
  mkdir -p "$stage/$(printf $prebuilt apache)" "$stage/$(printf $prebuilt nginx)"
  if [ -f /usr/lib/apache2/modules/mod_jk.so ]; then
    cp /usr/lib/apache2/modules/mod_jk.so "$stage/$(printf $prebuilt apache)/mod_jk24.so"
  fi
  cp "$here/stubs/nginx/ngx_http_ajp_module.so" "$stage/$(printf $prebuilt nginx)/"
  cp "$jar" "$lib/wsconfig.jar"
  (cd "$stage" && jar uf "$lib/wsconfig.jar" connectors)
  rm -rf "$stage"
fi
# Started from runtime/bin, as the installer expects: the Advanced dialog saves config.properties
# into ../lib, beside the jar. Give it absolute paths.
mkdir -p "$root/cfusion/runtime/bin"
cd "$root/cfusion/runtime/bin"
exec java -jar "$lib/wsconfig.jar" "$@"
