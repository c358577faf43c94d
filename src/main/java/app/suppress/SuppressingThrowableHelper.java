/*
 * Attaches a suppressed exception to a cause. It uses Throwable.addSuppressed when the Android SDK
 * level is 19 or above, or cannot be determined, and falls back to the inherited implementation
 * otherwise. The nested holder reads the SDK level once, by reflection, during class
 * initialization.
 */
package app.suppress;

import internal.Intrinsics;
import runtime.SuppressionBase;

public class SuppressingThrowableHelper extends SuppressionBase {
    private final boolean isSdkAtLeast(int version) {
        Integer sdkInt = SdkIntHolder.SDK_INT;
        // A null level, meaning not on Android or the value was unreadable, is treated as new
        // enough.
        return sdkInt == null || sdkInt.intValue() >= version;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    private static final class SdkIntHolder {
        public static final SdkIntHolder INSTANCE = new SdkIntHolder();
        public static final Integer SDK_INT;

        static {
            Integer num;
            try {
                // Reflection avoids a compile-time dependency on android.os.Build. Any failure,
                // including class not found, leaves the value null.
                Object objA = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                num = objA instanceof Integer ? (Integer) objA : null;
            } catch (Throwable th) {
                num = null;
            }
            // A value that is not an Integer, or is zero or negative, becomes null, so only a
            // positive level is ever compared.
            SDK_INT = num != null && num.intValue() > 0 ? num : null;
        }
    }
}
