// Stand-in for the JDK 8 internal annotation com.sun.istack.internal.Nullable, absent from Java 17.
package com.sun.istack.internal; public @interface Nullable {}
