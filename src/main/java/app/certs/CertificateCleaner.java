/*
 * Defines the operation of cleaning a certificate chain for a hostname. The static Factory's
 * buildCleaner delegates to the current Platform to create the implementation for a given trust
 * manager.
 */
package app.certs;

import internal.DefaultConstructorMarker;
import internal.Intrinsics;

import java.util.List;

import javax.net.ssl.X509TrustManager;

import platform.Platform;

public abstract class CertificateCleaner {
    public static final Companion Factory = new Companion(null);

    public abstract List cleanChain(List chain, String hostname);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final CertificateCleaner buildCleaner(X509TrustManager trustManager) {
            Intrinsics.checkNotNullParameter(trustManager, "trustManager");
            return Platform.INSTANCE.get().buildCertificateCleaner(trustManager);
        }
    }
}
