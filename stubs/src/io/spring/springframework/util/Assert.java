// Stand-in for the repackaged copy of Spring's utilities (io.spring.springframework.util), which no
// registry serves; it hands each check on to Spring's own org.springframework.util.Assert.
package io.spring.springframework.util;

@SuppressWarnings("deprecation")
public abstract class Assert {

    public static void notNull(Object object) {
        org.springframework.util.Assert.notNull(object);
    }

    public static void notNull(Object object, String message) {
        org.springframework.util.Assert.notNull(object, message);
    }

    public static void isTrue(boolean expression) {
        org.springframework.util.Assert.isTrue(expression);
    }

    public static void hasLength(String text) {
        org.springframework.util.Assert.hasLength(text);
    }
}
