/*
 * Finds and caches this host's IPv4 address for the whole process. init must run before getIp or
 * getIpSplit return anything but null. On Windows the local host address is used; elsewhere the
 * address comes from interfaces whose names start with "eth". Failing to find an address ends the
 * process.
 */
package com.talvefen.base.util;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAddressUtil {
	private final static Logger logger = LoggerFactory.getLogger(LocalAddressUtil.class);
	private static String localAddress;
	
	public static String getIp(){
		return localAddress;
	}
	
	public static String getIpSplit(){
		// Before init this returns the text "null,".
		return localAddress + ",";
	}
	
	
	public static boolean isWindowsOS() {
		boolean isWindowsOS = false;
		String osName = System.getProperty("os.name");
		// The check is case-insensitive and matches "windows" anywhere in os.name.
		if (osName.toLowerCase().indexOf("windows") > -1) {
			isWindowsOS = true;
		}
		return isWindowsOS;
	}
	
	public static void init() {
		try {
			if (isWindowsOS()) {
				localAddress = InetAddress.getLocalHost().getHostAddress();
				return;
			} else {
				// take the first IPv4 address of each "eth" interface
				Enumeration<NetworkInterface> netInterfaces = NetworkInterface
						.getNetworkInterfaces();
				while (netInterfaces.hasMoreElements()) {
					NetworkInterface nif = netInterfaces.nextElement();
					if (nif.getName().startsWith("eth")
							&& nif.getInterfaceAddresses().size() > 0) {
						// The break only leaves this address loop, so a later eth interface
						// overwrites an address taken from an earlier one.
						for (InterfaceAddress address : nif
								.getInterfaceAddresses()) {
							if (address.getAddress().getHostAddress().split("\\.").length == 4) {
								localAddress = address.getAddress()
										.getHostAddress();
								break;
							}
						}
					}
				}
			}
			if(localAddress == null){
				logger.error("Can not get local address ???????????????");
				// The process ends with status 0 even on this failure.
				System.exit(0);
			}
			logger.info("Local address is " + localAddress);
		} catch (Exception e) {
			logger.error("", e);
			System.exit(0);
		}
	}
}
