// Stand-in for the repackaged copy of Spring's utilities (io.spring.springframework.util), which no
// registry serves; it hands on to Spring's own org.springframework.util.StringUtils.
package io.spring.springframework.util;

@SuppressWarnings("deprecation")
public abstract class StringUtils {

    public static boolean isEmpty(Object str) {
        return org.springframework.util.StringUtils.isEmpty(str);
    }
}
