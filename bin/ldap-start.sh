#!/usr/bin/env bash
# Starts a local LDAP directory (Debian's slapd) for runs and tests of the LDAP import: its own
# configuration and data under $LDAP_DIR, listening on ldap://127.0.0.1:$LDAP_PORT, suffix
# dc=sdtest,dc=local, readable anonymously, with two users (alice, bob) under ou=people and, for the
# domain scan, a computer ($LDAP_COMPUTER, the host to scan) under ou=computers, described with the
# attributes a Windows domain directory gives computers (objectCategory, sAMAccountName), and for the
# AD import, two users (carol, dave) under ou=ad with the attributes that a domain controller gives
# its users (class user, sAMAccountName, userPrincipalName, objectCategory person; dave's manager
# carol), and, for the AD import by OU and by group, a third such user (erin) under ou=adsales and a
# group Helpdesk (members dave and erin).
# Safe to run twice: a directory that already answers is left alone but for the entries of ou=adsales,
# which are added when it lacks them.
set -euo pipefail
LDAP_PORT=${LDAP_PORT:-3389}
LDAP_DIR=${LDAP_DIR:-/tmp/sd-ldap}
SUFFIX="dc=sdtest,dc=local"
LDAP_COMPUTER=${LDAP_COMPUTER:-localhost}

if ! command -v slapd >/dev/null 2>&1 && [ ! -x /usr/sbin/slapd ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq slapd ldap-utils >/dev/null
fi
ADSALES=$(cat <<EOF
dn: ou=adsales,$SUFFIX
objectClass: organizationalUnit
ou: adsales

dn: cn=Erin Ad,ou=adsales,$SUFFIX
objectClass: inetOrgPerson
objectClass: user
cn: Erin Ad
givenName: Erin
sn: Ad
mail: erin@sdtest.local
sAMAccountName: erin
userPrincipalName: erin@sdtest.local
objectCategory: person

dn: cn=Helpdesk,ou=adsales,$SUFFIX
objectClass: groupOfNames
cn: Helpdesk
member: cn=Dave Ad,ou=ad,$SUFFIX
member: cn=Erin Ad,ou=adsales,$SUFFIX
EOF
)
if ldapsearch -x -H "ldap://127.0.0.1:$LDAP_PORT" -b "$SUFFIX" -s base >/dev/null 2>&1; then
  printf '%s\n' "$ADSALES" | ldapadd -x -c -H "ldap://127.0.0.1:$LDAP_PORT" -D "cn=admin,$SUFFIX" -w admin >/dev/null 2>&1 || true
  echo "LDAP directory is running on ldap://127.0.0.1:$LDAP_PORT ($SUFFIX)"
  exit 0
fi

rm -rf "$LDAP_DIR"
mkdir -p "$LDAP_DIR/slapd.d" "$LDAP_DIR/data"
cat > "$LDAP_DIR/config.ldif" <<EOF
dn: cn=config
objectClass: olcGlobal
cn: config
olcPidFile: $LDAP_DIR/slapd.pid

dn: cn=module{0},cn=config
objectClass: olcModuleList
cn: module{0}
olcModulePath: /usr/lib/ldap
olcModuleLoad: back_mdb

dn: cn=schema,cn=config
objectClass: olcSchemaConfig
cn: schema

include: file:///etc/ldap/schema/core.ldif
include: file:///etc/ldap/schema/cosine.ldif
include: file:///etc/ldap/schema/inetorgperson.ldif

dn: cn=adlike,cn=schema,cn=config
objectClass: olcSchemaConfig
cn: adlike
olcAttributeTypes: ( 1.2.840.113556.1.4.221 NAME 'sAMAccountName' EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )
olcAttributeTypes: ( 1.2.840.113556.1.4.656 NAME 'userPrincipalName' EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )
olcAttributeTypes: ( 1.2.840.113556.1.4.782 NAME 'objectCategory' EQUALITY caseIgnoreMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 SINGLE-VALUE )
olcObjectClasses: ( 1.2.840.113556.1.3.30 NAME 'computer' SUP top STRUCTURAL MUST cn MAY ( objectCategory $ sAMAccountName $ description ) )
olcObjectClasses: ( 1.2.840.113556.1.5.9 NAME 'user' AUXILIARY MAY ( sAMAccountName $ userPrincipalName $ objectCategory ) )

dn: olcDatabase={-1}frontend,cn=config
objectClass: olcDatabaseConfig
objectClass: olcFrontendConfig
olcDatabase: {-1}frontend
olcSizeLimit: 500

dn: olcDatabase={0}config,cn=config
objectClass: olcDatabaseConfig
olcDatabase: {0}config
olcAccess: to * by * none

dn: olcDatabase={1}mdb,cn=config
objectClass: olcDatabaseConfig
objectClass: olcMdbConfig
olcDatabase: {1}mdb
olcSuffix: $SUFFIX
olcRootDN: cn=admin,$SUFFIX
olcRootPW: admin
olcDbDirectory: $LDAP_DIR/data
olcAccess: to * by * read
EOF
cat > "$LDAP_DIR/data.ldif" <<EOF
dn: $SUFFIX
objectClass: dcObject
objectClass: organization
o: SD Test
dc: sdtest

dn: ou=people,$SUFFIX
objectClass: organizationalUnit
ou: people

dn: uid=alice,ou=people,$SUFFIX
objectClass: inetOrgPerson
uid: alice
cn: Alice Ldap
givenName: Alice
sn: Ldap
mail: alice@sdtest.local
telephoneNumber: 111-1111

dn: uid=bob,ou=people,$SUFFIX
objectClass: inetOrgPerson
uid: bob
cn: Bob Ldap
givenName: Bob
sn: Ldap
mail: bob@sdtest.local
telephoneNumber: 222-2222

dn: ou=computers,$SUFFIX
objectClass: organizationalUnit
ou: computers

dn: cn=$LDAP_COMPUTER,ou=computers,$SUFFIX
objectClass: computer
cn: $LDAP_COMPUTER
objectCategory: Computer
sAMAccountName: $LDAP_COMPUTER\$

dn: ou=ad,$SUFFIX
objectClass: organizationalUnit
ou: ad

dn: cn=Carol Ad,ou=ad,$SUFFIX
objectClass: inetOrgPerson
objectClass: user
cn: Carol Ad
givenName: Carol
sn: Ad
mail: carol@sdtest.local
sAMAccountName: carol
userPrincipalName: carol@sdtest.local
objectCategory: person

dn: cn=Dave Ad,ou=ad,$SUFFIX
objectClass: inetOrgPerson
objectClass: user
cn: Dave Ad
givenName: Dave
sn: Ad
mail: dave@sdtest.local
sAMAccountName: dave
userPrincipalName: dave@sdtest.local
objectCategory: person
manager: cn=Carol Ad,ou=ad,$SUFFIX

$ADSALES
EOF
slapadd -q -n0 -F "$LDAP_DIR/slapd.d" -l "$LDAP_DIR/config.ldif"
slapadd -q -n1 -F "$LDAP_DIR/slapd.d" -l "$LDAP_DIR/data.ldif"
slapd -F "$LDAP_DIR/slapd.d" -h "ldap://127.0.0.1:$LDAP_PORT/"
for i in $(seq 1 30); do
  ldapsearch -x -H "ldap://127.0.0.1:$LDAP_PORT" -b "$SUFFIX" -s base >/dev/null 2>&1 && break
  sleep 0.5
done
echo "LDAP directory is running on ldap://127.0.0.1:$LDAP_PORT ($SUFFIX)"
