#!/usr/bin/env bash
# Stand-in: makes this run's certificates with the JDK's keytool (nothing it makes is committed):
#   sefaz.p12               the SEFAZ stand-in's key (SefazSimulador.java), valid for localhost
#   empresa.p12             the company's A1 certificate (param_9), password = the given password
#   confianca-programa.p12  trust store for the program (-Djavax.net.ssl.trustStore): the stand-in's certificate
#   confianca-sefaz.p12     the stand-in's trust store: the A1 certificate, the only client it accepts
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

echo "Certificados em $PWD (senha: $senha)"
