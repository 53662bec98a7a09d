package androidx.databinding;

/**
 * The component interface that the data-binding compiler writes for an app; this app has no
 * instance binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
