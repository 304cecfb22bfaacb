// Stands in for the interface the Android build tools (data-binding compiler) generate for the app
// module. The app declares no static binding adapters, so it has no methods.
package androidx.databinding;

public interface DataBindingComponent {
}
