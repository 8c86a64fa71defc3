// Stand-in for EasyPermissions' annotation (pub.devrel:easypermissions; Maven Central serves only the
// androidx-based 3.0.0, which cannot host the support-library and platform fragments used here).
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that EasyPermissions.onRequestPermissionsResult calls once every permission of the
 * request with this code is granted.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
