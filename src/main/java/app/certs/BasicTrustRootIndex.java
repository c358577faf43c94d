/*
 * Indexes CA certificates by subject name so that a certificate's issuer can be found by name and
 * then confirmed by a signature check. The constructor groups the given certificates under their
 * subject principal, keeping insertion order. findByIssuerAndSignature looks up the group matching
 * the certificate's issuer and returns the first member whose public key verifies the signature,
 * or null. Equality and hash code depend only on that grouped map.
 */
package app.certs;

import internal.Intrinsics;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class BasicTrustRootIndex implements TrustRootIndex {
    private final Map<X500Principal, Set<X509Certificate>> issuerToCerts;

    public BasicTrustRootIndex(X509Certificate... caCerts) {
        Intrinsics.checkNotNullParameter(caCerts, "caCerts");
        Map<X500Principal, Set<X509Certificate>> map = new LinkedHashMap<>();
        // Several CA certificates with the same subject share one set, and a certificate equal to
        // one already added is dropped by the set.
        for (X509Certificate caCert : caCerts) {
            X500Principal subjectX500Principal = caCert.getSubjectX500Principal();
            Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
            Set<X509Certificate> set = map.get(subjectX500Principal);
            if (set == null) {
                set = new LinkedHashSet<>();
                map.put(subjectX500Principal, set);
            }
            set.add(caCert);
        }
        this.issuerToCerts = map;
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        Intrinsics.checkNotNullParameter(cert, "cert");
        // A null lookup means no CA certificate has a subject equal to this certificate's issuer,
        // so there is nothing to verify against.
        Set<X509Certificate> set = this.issuerToCerts.get(cert.getIssuerX500Principal());
        if (set == null) {
            return null;
        }
        for (X509Certificate candidate : set) {
            try {
                // verify throws when the key does not match. Any exception counts as a non-match,
                // so a same-named CA with a different key is skipped and the next one is tried.
                cert.verify(candidate.getPublicKey());
                return candidate;
            } catch (Exception e) {
                // not signed by this candidate, try the next one
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other == this || ((other instanceof BasicTrustRootIndex) && Intrinsics.areEqual(((BasicTrustRootIndex) other).issuerToCerts, this.issuerToCerts));
    }

    @Override
    public int hashCode() {
        return this.issuerToCerts.hashCode();
    }
}
