#!/bin/sh
# Makes the test stores of the certificate-store stand-in: one PKCS#12 file a store (password
# changeit), each holding a person's key and certificate issued by its own CA (keytool -gencert).
cd "$(dirname "$0")"
tmp=$(mktemp -d)
store() { # file, CA name, person name
	keytool -genkeypair -keystore $tmp/ca.p12 -storepass changeit -alias ca -keyalg RSA -validity 8000 -ext bc:c -dname "$2"
	keytool -genkeypair -keystore "$1" -storepass changeit -alias person -keyalg RSA -validity 8000 -dname "$3"
	keytool -certreq -keystore "$1" -storepass changeit -alias person |
		keytool -gencert -keystore $tmp/ca.p12 -storepass changeit -alias ca -validity 8000 -rfc > $tmp/chain.pem
	keytool -exportcert -keystore $tmp/ca.p12 -storepass changeit -alias ca -rfc >> $tmp/chain.pem
	keytool -importcert -noprompt -keystore "$1" -storepass changeit -alias person -file $tmp/chain.pem
	rm $tmp/ca.p12
}
store fnmt.p12 "CN=AC FNMT Usuarios, OU=Ceres, O=FNMT-RCM, C=ES" \
	"CN=GARCIA LOPEZ ANA - 12345678Z, SERIALNUMBER=IDCES-12345678Z, GIVENNAME=ANA, SURNAME=GARCIA LOPEZ, T=Jefa de Servicio, OU=Secretaria General, C=ES"
store dnie.p12 "CN=AC DNIE 004, OU=DNIE, O=DIRECCION GENERAL DE LA POLICIA, C=ES" \
	"CN=PEREZ RUIZ JUAN (FIRMA), SERIALNUMBER=87654321X, GIVENNAME=JUAN, SURNAME=PEREZ RUIZ, C=ES"
rm -r $tmp
