/*
 * Stand-in for the maker's net.sf.sahi.config.Configuration, which can't be had:
 * only the member that this project calls. The user data folder is ../userdata,
 * seen from an install's bin/ folder.
 */
package net.sf.sahi.config;

import java.io.File;

public class Configuration {
    public static String getAbsoluteUserPath(String path) {
        return new File("../userdata", path).getAbsoluteFile().toPath().normalize().toString();
    }
}
