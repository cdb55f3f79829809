/*
 * Declares a single permission name as a string constant.
 */
package com.elretec.NVSSClient;

public final class Manifest {
    public static final class permission {
        public static final String Invs="getui.permission.GetuiService.com.ildvr.Invs";
    }
}
