// Stand-in for Play services' OnCompleteListener (not served here): only what OfferOcr calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
