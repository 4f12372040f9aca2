/*
 * Loads a native library by its base name and, when that fails, tries ABI-suffixed variants before
 * giving up. The order is the plain name, then name_abi for each ABI the device reports, stopping
 * at the first that loads, then name_armeabi. If all of them fail, the thrown error lists the ABIs
 * tried and the matching files found in the app's private lib directory.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class NativeLibraryLoader {

    /**
     * 加载本地库，加载失败时按设备支持的ABI尝试加载带后缀的库
     *
     * @param libraryName reference {@link System#loadLibrary(String)},
     * must NOT has postfix, like ".so"
     */
    @SuppressLint("NewApi")
    public static void loadLibrary(Context context, String libraryName) throws UnsatisfiedLinkError {
        String[] abis = null;
        try {
            System.loadLibrary(libraryName);
        } catch (UnsatisfiedLinkError e) {
            //执行到这里，说明动态库未加载成功
            boolean isLoadOk = false;
            // Lollipop and later report a list of ABIs in order of preference; older systems fall
            // back to the single CPU_ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                abis = Build.SUPPORTED_ABIS;
            }

            if (abis == null) {
                abis = new String[]{Build.CPU_ABI};
            }
            //遍历与当前系统相同平台的库尝试加载
            for (String abi : abis) {
                try {
                    // For base name foo on a device reporting arm64-v8a then armeabi-v7a, this
                    // tries foo_arm64-v8a, then foo_armeabi-v7a.
                    System.loadLibrary(libraryName + "_" + abi);
                    isLoadOk = true;
                } catch (UnsatisfiedLinkError e1) {
                    // A failed variant is only printed, and the next ABI is tried.
                    e1.printStackTrace();
                }
                if (isLoadOk) {
                    break;
                }
            }
            //尝试最后通用的加载armeabi
            if (!isLoadOk) {
                try {
                    // Tried as the last fallback even if armeabi was already in the ABI list.
                    System.loadLibrary(libraryName + "_" + "armeabi");
                } catch (UnsatisfiedLinkError e2) {
                    StringBuilder errorMsg = new StringBuilder(" Supported ABI[ ");
                    for (String abi : abis) {
                        errorMsg.append(abi).append(" ");
                    }

                    errorMsg.append("]");

                    StringBuilder soFiles = new StringBuilder(" Available library[ ");

                    for (String soFile : listAvailableLibraries(context, libraryName)) {
                        soFiles.append(soFile).append(" ");
                    }
                    soFiles.append("]");

                    // Only this final failure reaches the caller; all earlier failures are
                    // swallowed.
                    throw new UnsatisfiedLinkError("Can not load " + libraryName + " library. "
                            + "\n" + errorMsg + soFiles + "\n" + "Please use lib" + libraryName + "_{@link #Build.SUPPORTED_ABIS}.so");
                }
            }
        }
    }

    private static Set<String> listAvailableLibraries(Context context, String libraryName) {
        Set<String> libraries = new HashSet<>();
        try {
            // Only file names starting with "lib" + libraryName are kept. Any exception is printed, and
            // whatever was collected so far is returned.
            String soPath = context.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
            if (TextUtils.isEmpty(soPath)) {
                return libraries;
            }

            File soPathFile = new File(soPath);
            if (!soPathFile.isDirectory()) {
                return libraries;
            }

            File[] fileList = soPathFile.listFiles();
            if (fileList == null) {
                return libraries;
            }

            for (File file : fileList) {
                String name = file.getName();
                // The prefix match also catches suffixed variants such as libfoo_x86.so.
                if (name.startsWith("lib" + libraryName)) {
                    libraries.add(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return libraries;
    }
}
