/*
 * Looks for signs that the app runs in an emulator, under a hooking framework, inside a cloned-app
 * environment, or on a rooted or test-signed build, and reports what it finds as a short label.
 * getEmulatorName runs an ordered chain of checks on Build fields, netcfg output, installed
 * packages, known files, proc files and system properties, and returns the first match's label, a
 * Root/TestKeys and serial-number string, or null. runChecks runs only the stack-based checks and
 * records the call chain in stackPath. Both stack checks latch a positive result in a static flag
 * for the rest of the process.
 */
package com.cyvanor.valratix.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cyvanor.valratix.MainActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public abstract class EmulatorDetector {
    /**
     * Set by recordCallStack through runChecks; stays null until that has run.
     */
    public static String stackPath = null;

    /**
     * Reads at most the first 1024 bytes of each file that exists and is readable, and reports
     * true if that text contains "goldfish". Content past those bytes is not searched; a failed
     * read leaves the buffer all zero bytes, which cannot match.
     */
    private static boolean hasGoldfishDriver() {
        File [] pth = { new File("/proc/tty/drivers"), new File("/proc/cpuinfo")};
        for (int pin=0; pin<pth.length;pin++){
            File f=pth[pin];
            if (f.exists() && f.canRead()) {
                String fDat="";
                byte[] buffer = new byte[1024];
                try {
                    InputStream in = new FileInputStream(f);
                    in.read(buffer);
                    in.close();
                } catch (Exception e) {
                }
                // The string covers the whole buffer, trailing zero bytes included; they do not
                // change the contains test.
                fDat=new String(buffer);
                if (fDat != null && fDat.contains("goldfish")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getWrongIpAddress() {
        // ProcessBuilder & Process
        String result = "";
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("/system/bin/netcfg");
            processBuilder.directory(new File("/system/bin/"));
            // With stderr merged into stdout, an error message from netcfg is read by the same
            // loop and simply fails to match.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            try {
                InputStream in = process.getInputStream();
                byte[] re = new byte[1024];
                // Each chunk is turned into a String over the bytes that read returned.
                int count;
                while ((count = in.read(re)) > 0) {
                    result = result + new String(re, 0, count);
                }
                in.close();
            } finally {
                // Ends netcfg and closes its streams, also when reading fails.
                process.destroy();
            }
        } catch (Exception ex) {
        }
        // result starts as "" and is only ever appended to, so it is never null; empty output
        // skips the scan.
        if (result != null && !result.isEmpty()) {
            for (String line : result.split("\n")) {
                if ((line.contains("wlan0") || line.contains("tunl0") || line.contains("eth0"))
                        && line.contains("10.0.2.15"))
                    return "WrongIP";
            }
        }
        return null;
    }

    /**
     * True only if the package has a launch intent and that intent resolves to at least one
     * activity; a package with no launcher entry counts as not installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null || pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Paths are checked exactly as given; a relative one, such as "fstab.andy", resolves against
     * the process's working directory.
     */
    private static boolean anyFileExists(String[] paths) {
        for (String myPath:paths){
            if (new File(myPath).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The array holds key/expected pairs. A null expected value counts the key if it has a value
     * at all (an unset key reads as empty). Otherwise the key counts if its value contains the
     * expected text.
     */
    private static int countQemuProps() {
        int result = 0;
        String[] paras={
                "init.svc.qemud", null,
                "init.svc.qemu-props", null,
                "qemu.hw.mainkeys", null,
                "qemu.sf.fake_camera", null,
                "qemu.sf.lcd_density", null,
                "ro.bootloader", "unknown",
                "ro.bootmode","unknown",
                "ro.hardware", "goldfish",
                "ro.kernel.android.qemud",null,
                "ro.kernel.qemu.gles",null,
                "ro.kernel.qemu", "1",
                "ro.product.device", "generic",
                "ro.product.model", "sdk",
                "ro.product.name", "sdk",
                "ro.serialno",null};
        // Steps through the array two entries at a time. Example: ro.hardware reading "goldfish"
        // adds 1, ro.kernel.qemu reading "1" adds 1 and a non-empty ro.serialno adds 1, giving 3.
        // On API 26 and later every property reads as null, so the count is 0.
        for (int i = 0; i < paras.length; i+=2) {
            String key=paras[i];
            String sysProp=getSystemProperty(key);
            String expected=paras[i+1];
            if (expected==null && sysProp!=null && !sysProp.isEmpty()) {
                result++;
            }
            if (expected!=null && sysProp!=null && sysProp.contains(expected)) {
                result++;
            }
        }
        return result;
    }

    /**
     * The checks run in a fixed order and the first hit decides the label, so reordering them
     * changes which label is reported when several match. An exception from any check ends the
     * chain, and its toString() is returned in place of a label.
     */
    public static String getEmulatorName(Context context) {
        try {
            // Check Xposed
            if (isXposedPresent(context)) {
                // A positive Xposed result is cached in xposedDetected, so later calls return here
                // at once.
                return "Xpose";
            }
            // Check Geny product module
            if (Build.MODEL.contains("google_sdk")) return "google_sdk";
            if (Build.MODEL.contains("AndyOS") ||
                Build.PRODUCT.contains("AndyOS") ||
                Build.BRAND.contains("AndyOS") ||
                Build.DEVICE.contains("AndyOS")) {
                return "Andy";
            } else if (Build.MODEL.toLowerCase().contains("windroy") ||
                    Build.PRODUCT.toLowerCase().contains("windroy") ||
                    Build.BRAND.toLowerCase().contains("windroy") ||
                    Build.DEVICE.toLowerCase().contains("windroy")) {
                return "Windroy";
            } else if (Build.DEVICE.equals("DuOS") ||
                    Build.PRODUCT.equals("duos_native")) {
                return "DuOS";
            } else if (Build.MODEL.toLowerCase().contains("droid4x")) {
                return "droid4x";
            } else if (Build.MODEL.contains("Emulator")) {
                return "Emulator";
            } else if (Build.MODEL.contains("Android SDK built for x86")) {
                return "SDK";
            } else if (Build.MANUFACTURER.contains("Genymotion")) {
                return "Genymotion";
            } else if (Build.HARDWARE.equals("goldfish")) {
                return "goldfish";
            } else if (Build.HARDWARE.equals("vbox86")) {
                return "vbox86";
            } else if (Build.PRODUCT.equals("sdk")) {
                return "sdk";
            } else if (Build.PRODUCT.equals("google_sdk")) {
                return "google_sdk";
            } else if (Build.PRODUCT.equals("sdk_x86")) {
                return "sdk_x86";
            } else if (Build.PRODUCT.equals("vbox86p")) {
                return "vbox86p";
            } else if (Build.BOARD.toLowerCase().contains("nox") ||
                       Build.BOOTLOADER.toLowerCase().contains("nox") ||
                       Build.HARDWARE.toLowerCase().contains("nox") ||
                       Build.PRODUCT.toLowerCase().contains("nox")) {
                return "nox";
            } else if (Build.FINGERPRINT.startsWith("generic")) {
                return "generic";
            } else if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
                return "generic2";
            } else if (getWrongIpAddress() != null) {
                // netcfg is run a second time to produce the returned label.
                return getWrongIpAddress();
            } else if (isPackageInstalled(context, "com.google.android.launcher.layouts.genymotion")) {
                return "GenyClasses";
            } else if (isPackageInstalled(context, "com.bluestacks") ||
                       isPackageInstalled(context, "com.bluestacks.appmart") ||
                       isPackageInstalled(context, "com.bluestacks.settings") ||
                       (isPackageInstalled(context,"com.uncube.account") &&
                               getSystemProperty("status.battery.level_raw")!=null &&
                               getSystemProperty("status.battery.level_raw").equals("50"))) {
                return "BluestacksClasses";
            } else if (isPackageInstalled(context, "com.microvirt.installer") ||
                       isPackageInstalled(context, "com.microvirt.guide") ||
                       isPackageInstalled(context, "com.microvirt.tools") ||
                       isPackageInstalled(context, "com.microvirt.download") ||
                       isPackageInstalled(context, "com.microvirt.memuime") ||
                       isPackageInstalled(context, "com.microvirt.launcher")) {
                return "MemuClasses";
            } else if (isPackageInstalled(context, "com.bignox.app") ||
                       isPackageInstalled(context, "com.vphone.helper")) {
                return "NoxClasses";
            } else if (isPackageInstalled(context, "com.android.ld.appstore")) {
                return "LDPlayerClasses";
            } else if (anyFileExists(new String[] {"/dev/socket/genyd", "/dev/socket/baseband_genyd"})) {
                return "GenyFiles";
            } else if (anyFileExists(new String[] {"fstab.andy", "ueventd.andy.rc"})) {
                return "AndyFiles";
            } else if (anyFileExists(new String[] {"fstab.nox", "init.nox.rc", "ueventd.nox.rc"})) {
                return "NoxFiles";
            } else if (anyFileExists(new String[]{"/dev/socket/qemud", "/dev/qemu_pipe"})) {
                return "PipeFiles";
            } else if (anyFileExists(new String[] {
                    "sdcard/Android/data/com.bluestacks.home",
                    "mnt/windows/BstSharedFolder"})) {
                return "BluestacksFiles";
            } else if (hasGoldfishDriver()) {
                return "EmuDrivers";
            } else if (countQemuProps() >= 5 && anyFileExists(new String[] {
                        "ueventd.android_x86.rc",
                        "x86.prop",
                        "ueventd.ttVM_x86.rc",
                        "init.ttVM_x86.rc",
                        "fstab.ttVM_x86",
                        "fstab.vbox86",
                        "init.vbox86.rc",
                        "ueventd.vbox86.rc"})) {
                // countQemuProps is evaluated again to build the label; for example, 6 matching
                // properties give "X86Props6". This branch needs at least 5 matches and at least
                // one of the listed files.
                return "X86Props" + Integer.toString(countQemuProps());
            } else if (getSystemProperty("status.battery.level_raw")!=null &&
                        getSystemProperty("status.battery.level_raw").equals("50") &&
                        getSystemProperty("net.dns1")!=null &&
                        getSystemProperty("net.dns1").startsWith("10.0.")) {
                return "FakeDNS";
            } else if (isParallelSpace()) {
                return "Parallel";
            } else {
                // No emulator label matched. first becomes "Root" if an su file is on PATH, or
                // else "TestKeys" if the build tags contain test-keys; Root takes precedence.
                String first = "";
                if (hasSuBinary()) {
                    first = "Root";
                }
                else if (hasTestKeys()) {
                    first = "TestKeys";
                }
                // A boot serial is reported if it is non-empty, differs from Build.SERIAL, is not
                // "unknown" and does not start with 0123456789. Example: first is "Root" and the
                // serial is "ABC", giving "Root|ABC|Fake:"; with first empty the result is
                // "ABC|Fake:".
                String bootloaderSerial = getSystemProperty("ro.boot.serialno");
                if (bootloaderSerial != null &&
                    !bootloaderSerial.isEmpty() &&
                    !bootloaderSerial.equals(Build.SERIAL) &&
                    !bootloaderSerial.equalsIgnoreCase("unknown") &&
                        !bootloaderSerial.startsWith("0123456789")) {
                    return first + (first.isEmpty()? "" : "|") + bootloaderSerial + "|Fake:";
                }
                // The same test on ro.serialno, reached only when the boot serial did not qualify.
                String robSerialNo = getSystemProperty("ro.serialno");
                if (robSerialNo != null &&
                        !robSerialNo.isEmpty() &&
                        !robSerialNo.equals(Build.SERIAL) &&
                        !robSerialNo.equalsIgnoreCase("unknown") &&
                        !robSerialNo.startsWith("0123456789")) {
                    return first + (first.isEmpty()? "" : "|") + robSerialNo + "|Fake:";
                }
                // null means no check found anything.
                return first.isEmpty()? null : first;
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Reads a system property by reflection on the android.os.SystemProperties class. From API 26
     * on it returns null without trying, so every property-based check in this class finds nothing
     * there; a reflection failure also gives null.
     */
    private static String getSystemProperty(String key) {
        if (Build.VERSION.SDK_INT >= 26) {
            return null;
        }
        try {
            Class<?> aClass = Class.forName("android.os.SystemProperties");
            Method get = aClass.getMethod("get", String.class);
            // get is a static method, so the receiver passed to invoke is ignored.
            return (String)get.invoke(aClass, key);
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * Runs the stack-based checks only for their side effects, the latched flags and stackPath;
     * their results are discarded and any exception is swallowed.
     */
    public static void runChecks(Context context) {
        try {
            isXposedPresent(context);
            isParallelSpace();
            recordCallStack();
        } catch (Exception err) {
        }
    }

    private static boolean hasSuBinary() {
        // Splits PATH on ':' and checks each directory for a file named su. If PATH is unset,
        // getenv returns null, the split throws, and getEmulatorName returns that exception's
        // text.
        String[] pathsTemp = System.getenv("PATH").split(":");
        for (String path : pathsTemp) {
            if (new File(path, "su").exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTestKeys() {
        String testKeys = Build.TAGS;
        if (testKeys != null) {
            if (testKeys.contains("test-keys")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds stackPath from the current call stack. Frames are visited innermost first and each is
     * prepended, so the outermost ends up leftmost. Frames of the listed classes add only a ">"
     * separator, and only once something has been recorded. Example, with frames from innermost
     * out: EmulatorDetector, MainActivity, X.foo, Activity gives ">X.foo(...)>".
     */
    private static void recordCallStack() {
        StackTraceElement[] elements = (new Exception()).getStackTrace();
        List<String> knownClasses = Arrays.asList(
                "android.app.Activity",
                "android.app.ActivityThread",
                "android.app.Instrumentation",
                "android.app.servertransaction.LaunchActivityItem",
                "android.app.servertransaction.TransactionExecutor",
                "android.app.servertransaction.ActivityRelaunchItem",
                "android.os.Handler",
                "android.os.Looper",
                "com.android.internal.os.RuntimeInit",
                "com.android.internal.os.Zygote",
                "com.android.internal.os.ZygoteInit",
                "dalvik.system.NativeStart",
                "java.lang.reflect.Method",
                EmulatorDetector.class.getName(),
                MainActivity.class.getName());
        StackTraceElement element;
        String elementName;
        int index;
        stackPath = "";
        for (int i = 0; i < elements.length; i++) {
            element = elements[i];
            elementName = element.getClassName();
            if (elementName != null) {
                // Cuts the name at the first '$', so an inner class such as MainActivity$1 matches
                // its outer class in the list.
                index = elementName.indexOf('$');
                if (index > 0) {
                    elementName = elementName.substring(0, index);
                }
            }
            if (elementName != null && knownClasses.contains(elementName)) {
                // this is part of the ground-level stack
                if (!stackPath.isEmpty()) {
                    stackPath = ">" + stackPath;
                }
            } else {
                stackPath = element.toString() + ">" + stackPath;
            }
        }
        // A lone ">" means only listed frames were seen, which tells it apart from null (never
        // run).
        if (stackPath.isEmpty()) stackPath = ">";
    }
    /**
     * Reorders characters in blocks of four: blocks at even block numbers stay as they are, and
     * blocks at odd numbers are reversed, since p = i + 3 - 2 * (i % 4) maps 4 to 7, 5 to 6, 6 to
     * 5 and 7 to 4. Example: "abcdefgh" gives "abcdhgfe". In a partial last block the target index
     * falls past the end, so the character stays put: "abcdef" is unchanged.
     */
    private static String unscramble(String input) {
        String result = "";
        for (int i = 0; i < input.length(); i++) {
            int r = i / 4;
            int j = r % 2;
            int p = 0;
            if (j == 0) {
                p = i;
            } else {
                p = (i + 3) - (i % 4) * 2;
            }
            if (p < input.length()) {
                result += input.charAt(p);
            } else {
                result += input.charAt(i);
            }
        }
        return result;
    }
    /**
     * Latched once a stack frame matches; later calls return true without walking the stack.
     */
    private static boolean parallelDetected = false;
    /**
     * True if any frame on the current call stack has a class name or file name containing
     * "doubleagent".
     */
    private static boolean isParallelSpace() {
        if (parallelDetected) return true;
        StackTraceElement[] elements = (new Exception()).getStackTrace();
        StackTraceElement element = null;
        String className = null;
        String fileName = null;
        for (int i = 0; i < elements.length; i++) {
            element = elements[i];
            className = element.getClassName();
            if (className != null && className.contains("doubleagent")) {
                parallelDetected = true;
                return true;
            }
            fileName = element.getFileName();
            if (fileName != null && fileName.contains("doubleagent")) {
                parallelDetected = true;
                return true;
            }
        }
        return false;
    }
    /**
     * Latch for the stack check in isXposedPresent; the jar-loading check further down returns
     * true without setting it.
     */
    private static boolean xposedDetected = false;
    /**
     * First searches the class and file names of the current stack frames for the unscrambled
     * name. Then, if a jar of that name exists under /system/framework, it tries to load a class
     * of that name from it with a DexClassLoader. Any Throwable from the loading counts as not
     * present.
     */
    public static boolean isXposedPresent(Context context) {
        if (xposedDetected) return true;

        String xposur= unscramble("XposrBdeidge");
        StackTraceElement[] elements = (new Exception()).getStackTrace();
        StackTraceElement element = null;
        String className = null;
        String fileName = null;
        for (int i = 0; i < elements.length; i++) {
            element = elements[i];
            className = element.getClassName();
            if (className != null && className.contains(xposur)) {
                xposedDetected = true;
                return true;
            }
            fileName = element.getFileName();
            if (fileName != null && fileName.contains(xposur)) {
                xposedDetected = true;
                return true;
            }
        }
        try {
            String jarfile = "/system/framework/" + unscramble("XposrBdeidge") + ".jar";
            if (new File(jarfile).exists()) {
                // Mode 0 is Context.MODE_PRIVATE; this app-private directory holds the
                // DexClassLoader's optimized output.
                File codePathDir = context.getDir("dex", 0);
                DexClassLoader classloader = new DexClassLoader(jarfile,
                        codePathDir.getPath(),
                        null,
                        ClassLoader.getSystemClassLoader());
                Class bdycls = classloader.loadClass("de.robv.android.xposed." + unscramble("XposrBdeidge"));
                // loadClass throws when the class is missing rather than returning null; the catch
                // below turns that into false.
                if (bdycls != null) return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

}
