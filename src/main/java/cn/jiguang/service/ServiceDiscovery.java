/*
 * Finds services in other installed apps that answer the action JCoreInterface.SERVICE_ACTION and
 * pass a per-package check, and can start that search on a background thread after a delay. A
 * static initializer fills the sixteen-entry strings table once at class load. Every log call uses
 * strings[2] as its tag, and isValidService also reads entries 4, 6 and 8 as a service class name,
 * a permission-name suffix and a metadata key. findValidServices runs the package query and the
 * cheap filters, then calls isValidService for each surviving candidate.
 */
package cn.jiguang.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.app.AppInfo;
import cn.jiguang.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务的动态发现
 */
public final class ServiceDiscovery {
	/**
	 * Written only by the static initializer, which assigns it after all sixteen slots are filled.
	 */
	static final String[] strings;

	static {
		String[] decoded = new String[16];
		int index = 0;
		String encoded = "";
		// next starts at -1, so the default case stores slot 0 first; cases 0 to 13 then store
		// slots 1 to 14, and case 14 stores slot 15.
		int next = -1;

		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int decodeDone;
			if (length <= 1) {
				decodeDone = 0;
			} else {
				decodeDone = 1;
			}

			// Alternates between transforming one character (decodeDone 0) and checking whether
			// the whole buffer is done (decodeDone 1).
			while (true) {
				if (decodeDone == 0) {
					int keyPos = pos;
					char[] buffer = chars;
					while (true) {
						char c = buffer[pos];
						int key;
						// The key repeats every five positions, so positions 0 and 5 use the same
						// value.
						switch (keyPos % 5) {
						case 0:
							key = 46;
							break;
						case 1:
							key = 87;
							break;
						case 2:
							key = 2;
							break;
						case 3:
							key = 32;
							break;
						default:
							key = 60;
							break;
						}

						// XOR is its own inverse, so applying this same loop twice returns the
						// input unchanged.
						buffer[pos] = (char) (key ^ c);
						pos = keyPos + 1;
						if (length != 0) {
							break;
						}
						buffer = chars;
						keyPos = pos;
						pos = length;
					}
					decodeDone = 1;
					continue;
				}

				// Once pos reaches the length, every character has been transformed; the result is
				// interned and stored in the slot chosen by next.
				if (length <= pos) {
					String value = new String(chars).intern();
					switch (next) {
					case 0:
						decoded[index] = value;
						index = 2;
						encoded = "";
						next = 1;
						continue outer;
					case 1:
						decoded[index] = value;
						index = 3;
						encoded = "";
						next = 2;
						continue outer;
					case 2:
						decoded[index] = value;
						index = 4;
						encoded = "";
						next = 3;
						continue outer;
					case 3:
						decoded[index] = value;
						index = 5;
						encoded = "";
						next = 4;
						continue outer;
					case 4:
						decoded[index] = value;
						index = 6;
						encoded = "";
						next = 5;
						continue outer;
					case 5:
						decoded[index] = value;
						index = 7;
						encoded = "";
						next = 6;
						continue outer;
					case 6:
						decoded[index] = value;
						index = 8;
						encoded = "";
						next = 7;
						continue outer;
					case 7:
						decoded[index] = value;
						index = 9;
						encoded = "";
						next = 8;
						continue outer;
					case 8:
						decoded[index] = value;
						index = 10;
						encoded = "";
						next = 9;
						continue outer;
					case 9:
						decoded[index] = value;
						index = 11;
						encoded = "";
						next = 10;
						continue outer;
					case 10:
						decoded[index] = value;
						index = 12;
						encoded = "";
						next = 11;
						continue outer;
					case 11:
						decoded[index] = value;
						index = 13;
						encoded = "";
						next = 12;
						continue outer;
					case 12:
						decoded[index] = value;
						index = 14;
						encoded = "";
						next = 13;
						continue outer;
					case 13:
						decoded[index] = value;
						index = 15;
						encoded = "";
						next = 14;
						continue outer;
					case 14:
						decoded[index] = value;
						strings = decoded;
						break outer;
					default:
						decoded[index] = value;
						index = 1;
						encoded = "";
						next = 0;
						continue outer;
					}
				}
				// Characters remain, so one more is transformed on the next pass.
				decodeDone = 0;
			}
		}
	}

    /**
     * 查找其他应用中已导出、已启用且校验通过的服务组件
     */
    static List<ComponentName> findValidServices(Context context) {
        Logger.debug(strings[2], strings[13]);
        List<ComponentName> components;
        // A null context gives null rather than an empty list.
        if (context == null) {
            Logger.warn(strings[2], strings[11]);
            components = null;
        } else {
            components = new ArrayList<>();
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setAction(JCoreInterface.SERVICE_ACTION);
            List<ResolveInfo> resolveInfos = pm.queryIntentServices(intent, 0);
            // A null or empty query result also gives null, while a non-empty result whose entries
            // all fail the filters gives an empty list, so callers must handle both.
            if (resolveInfos != null && resolveInfos.size() != 0) {
                for (int i = 0; i < resolveInfos.size(); i++) {
                    ServiceInfo serviceInfo = resolveInfos.get(i).serviceInfo;
                    String name = serviceInfo.name;
                    String packageName = serviceInfo.packageName;
                    // isValidService comes last in the chain, so its PackageManager lookups run
                    // only for exported, enabled services with non-empty names that belong to a
                    // package other than AppInfo.packageName.
                    if (name != null && packageName != null && !TextUtils.isEmpty(name)
                            && !TextUtils.isEmpty(packageName) && serviceInfo.exported && serviceInfo.enabled
                            && !AppInfo.packageName.equals(packageName) && isValidService(pm, packageName)) {
                        Logger.debug(strings[2],
                                new StringBuilder(strings[12]).append(packageName).append("").append(name).append("")
                                        .toString());
                        components.add(new ComponentName(packageName, name));
                    }
                }
            } else {
                components = null;
            }
        }
        return components;
    }

    /**
     * 后台扫描服务是否存在
     */
    public static void startDelayedScan(Context context, long scanDelay) {
        // An OutOfMemoryError from creating or starting the thread is only logged, so the caller
        // gets neither a scan nor an exception.
        try {
            Logger.debug(strings[2],strings[14]);
            new Thread(new DelayedScanTask(scanDelay, context)).start();
        } catch (OutOfMemoryError e) {
            Logger.warn(strings[2],strings[15]);
        }
    }

    /**
     * 验证服务是否合法
     */
    private static boolean isValidService(PackageManager pm, String packageName) {
        // Every failure path, including bad arguments and both catch blocks, leaves this false.
        boolean result = false;
        if (pm == null || TextUtils.isEmpty(packageName)) {
            Logger.debug(strings[2],strings[10]);
        } else {
            try {
                // The permission name is the candidate's package name followed by strings[6]; a
                // result of 0 means granted.
                int permission = pm.checkPermission(packageName + strings[6], packageName);
                // 128 is PackageManager.GET_META_DATA; without it metaData is not filled in.
                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 128);
                if (applicationInfo == null || applicationInfo.metaData == null) {
                    result = false;
                } else {
                    String appKeyConfig = applicationInfo.metaData.getString(strings[8]);
                    Intent intent = new Intent();
                    // An explicit class name resolves only if that package itself declares the
                    // service strings[4].
                    intent.setClassName(packageName, strings[4]);
                    List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
                    Logger.info(strings[2],
                            new StringBuilder(strings[7]).append(permission)
                                    .append(strings[9]).append(appKeyConfig).append(strings[3])
                                    .append(services == null ? (Object) strings[5] : (Object) Integer.valueOf(services.size())).toString());
                    // All four must hold; for example, a granted permission and a resolved service
                    // with a 23-character metadata value still give false.
                    if (permission == 0 && services != null && services.size() != 0 && !TextUtils.isEmpty(appKeyConfig)
                            && appKeyConfig.length() == 24) {
                        result = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.warn(strings[2],strings[0] + packageName);
                result = false;
            } catch (Exception e) {
                Logger.warn(strings[2],strings[1] + e);
                result = false;
            }
        }
        return result;
    }

}
