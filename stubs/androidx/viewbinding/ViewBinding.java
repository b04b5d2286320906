/* Stand-in for androidx.viewbinding.ViewBinding (androidx is not served from Maven Central). */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
