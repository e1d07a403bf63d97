// Stand-in for Google's User Messaging Platform (no registry here serves it): the request carries no options.
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
