// Stand-in for androidx.databinding's ViewDataBinding, which no registry here serves:
// the base of a binding, holding its layout's root view and its lifecycle owner.
package androidx.databinding

import android.view.View
import androidx.lifecycle.LifecycleOwner

abstract class ViewDataBinding(val root: View) {
    open var lifecycleOwner: LifecycleOwner? = null
}
