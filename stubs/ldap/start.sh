#!/usr/bin/env bash
# Stand-in LDAP server for runs by hand: the UnboundID LDAP SDK's in-memory directory server
# (its InMemoryDirectoryServerTool) on port 389, loaded with directory.ldif (see its top for the
# two directories and their bind DNs). Port 389 (the port LdapClient uses) needs root.
# The tool has no listen-address option, so it listens on every address: run it on a test host only.
# Stop it with Ctrl-C. Needs the SDK jar in the local Maven repository (any build of the project).
set -euo pipefail
cd "$(dirname "$0")"
JAR="$HOME/.m2/repository/com/unboundid/unboundid-ldapsdk/7.0.3/unboundid-ldapsdk-7.0.3.jar"
[ -f "$JAR" ] || mvn -q -f ../../pom.xml dependency:resolve
exec java -cp "$JAR" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
  --port 389 --baseDN dc=corp,dc=test --baseDN dc=example,dc=test --ldifFile directory.ldif
