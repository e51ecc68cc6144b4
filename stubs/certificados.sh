#!/usr/bin/env bash
# Stand-in: makes this run's certificates with the JDK's keytool (nothing it makes is committed):
#   sefaz.p12               the SEFAZ stand-in's key (SefazSimulador.java), valid for localhost
#   empresa.p12             the company's A1 certificate (param_9), password = the given password
#   confianca-programa.p12  trust store for the program (-Djavax.net.ssl.trustStore): the stand-in's certificate
#   confianca-sefaz.p12     the stand-in's trust store: the A1 certificate, the only client it accepts
# and, where SoftHSM2 is installed, the stand-in for the A3 token (PIN = the given password):
#   softhsm2.conf, tokens/  the token (export SOFTHSM2_CONF=<pasta>/softhsm2.conf), holding the A1 key and certificate
#   TokenA3.cfg             the SunPKCS11 file for the config folder (param_5)
# Uso: bash stubs/certificados.sh [pasta] [senha]     (padrao: stubs/gerados xmlloader)
set -e
pasta=${1:-stubs/gerados}
senha=${2:-xmlloader}
rm -rf "$pasta"
mkdir -p "$pasta"
cd "$pasta"

kt() { keytool -noprompt -storetype PKCS12 -storepass "$senha" "$@"; }
kt -genkeypair -alias sefaz -keyalg RSA -keysize 2048 -validity 3650 -keystore sefaz.p12 \
   -dname "CN=localhost, O=SEFAZ Simulador" -ext SAN=dns:localhost,ip:127.0.0.1
kt -genkeypair -alias empresa -keyalg RSA -keysize 2048 -validity 3650 -keystore empresa.p12 \
   -dname "CN=EMPRESA TESTE:00000000000191, O=ICP-Brasil"
kt -exportcert -alias sefaz -keystore sefaz.p12 -file sefaz.cer
kt -exportcert -alias empresa -keystore empresa.p12 -file empresa.cer
kt -importcert -alias sefaz -file sefaz.cer -keystore confianca-programa.p12
kt -importcert -alias empresa -file empresa.cer -keystore confianca-sefaz.p12

if command -v softhsm2-util >/dev/null; then
  mkdir tokens
  printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$PWD" > softhsm2.conf
  export SOFTHSM2_CONF=$PWD/softhsm2.conf
  slot=$(softhsm2-util --init-token --free --label xmlloader --pin "$senha" --so-pin "$senha" | grep -o '[0-9]*$')
  printf 'name = TokenA3\nlibrary = /usr/lib/softhsm/libsofthsm2.so\nslot = %s\n' "$slot" > TokenA3.cfg
  keytool -importkeystore -noprompt -srckeystore empresa.p12 -srcstoretype PKCS12 -srcstorepass "$senha" \
     -destkeystore NONE -deststoretype PKCS11 -deststorepass "$senha" -addprovider SunPKCS11 -providerarg TokenA3.cfg
fi
echo "Certificados em $PWD (senha: $senha)"
