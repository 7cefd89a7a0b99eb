// Stand-in for the outside image slider library (served by no registry here): how a slide is scaled.
package com.denzcoskun.imageslider.constants;

public enum ScaleTypes {
    /**
     * Only FIT here; the library also offers CENTER_CROP and CENTER_INSIDE.
     */
    FIT
}
