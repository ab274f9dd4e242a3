/*
 * STAND-IN for the program's native crypto library (agcrypto_jni), which
 * com.syrorio.tools.csr.AgCSR loads before it makes an RSA key pair. The keys, their encryption
 * and the public key's encoding are made by com.syrorio.shr.util.AgCrypto on the JDK, so this
 * library holds no code of its own: it only lets the load succeed. Built by pom.xml into
 * target/native (java.library.path).
 */
const char agcrypto_jni_standin[] = "agcrypto_jni: the work is done by AgCrypto on the JDK";
