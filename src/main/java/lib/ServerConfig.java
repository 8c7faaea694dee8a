/*
 * Reads server settings from the "jws" section of the shared config store, with each getter
 * supplying its own default and casting the stored value to that default's type. Directory getters
 * resolve their names against the config directory. The one exception is the web-app directory,
 * which falls back to the location this class's code was loaded from when it is unset.
 */
package lib;

import java.io.File;

/**
 * JWS 服务器配置项
 */
public final class ServerConfig{

    /** A "jws" setting converted to the default's type (String for a null default). */
    @SuppressWarnings("unchecked")
    public static <T> T getSetting(String key, T defaultValue){
        return (T)ConfigStore.getValue("jws", key, defaultValue);
    }


    public static int getMaxPartContentLength(){
        // The defaults work out to 50 * 1024 * 1024 = 52,428,800 here and 2 * 1024 * 1024 =
        // 2,097,152 for the whole POST body below.
        return (Integer)ConfigStore.getValue("jws", "MaxPartContentLength", 50 * 1024 * 1024);
    }
    public static int getMaxPostContentLength(){
        return (Integer)ConfigStore.getValue("jws", "MaxPostContentLength", 2 * 1024 * 1024);
    }
    public static int getMaxRequestQueryParameters(){
        return (Integer)ConfigStore.getValue("jws", "MaxRequestQueryParameters", 1024);
    }


    public static File getTempDirectory(){
        File tempDirectory = new File(ConfigStore.getConfigDirectory(),
                (String)ConfigStore.getValue("jws", "DirectoryTemp", "temp"));
        // Made absolute so callers get a full path even when the config directory itself is
        // relative.
        return tempDirectory.getAbsoluteFile();
    }

    public static File getWebAppDirectory(){
        String tempDirectory = (String)ConfigStore.getValue("jws", "DirectoryWebApp", null);
        File appDirectory;
        // A null or empty DirectoryWebApp selects the directory holding this class's code; unlike
        // the temp and web-root getters, this result is not made absolute.
        if(TextScanner.isEmpty(tempDirectory)){
            String filePath = FileOps.getCodeLocation(ServerConfig.class);
            appDirectory = new File(filePath);
        }else{
            appDirectory = new File(ConfigStore.getConfigDirectory(), tempDirectory);
        }
        return appDirectory;
    }
    public static File getWebRootDirectory(){
        return new File(ConfigStore.getConfigDirectory(),
                (String)ConfigStore.getValue("jws", "DirectoryWebRoot", "web")).getAbsoluteFile();
    }

    public static String getHostName(){
        return (String)ConfigStore.getValue("jws", "HostName", null);
    }
    public static int getResponseSpeedLimit(){
        return (Integer)ConfigStore.getValue("jws", "ResponseSpeedLimit", 0);
    }
    public static String getRequestDefaultFile(){
        return (String)ConfigStore.getValue("jws", "RequestDefaultFile", "/index.html");
    }

    public static String getResponseCharset(){
        return (String)ConfigStore.getValue("jws", "ResponseCharset", "UTF-8");
    }

    public static String getServerAppName(){
        return (String)ConfigStore.getValue("jws", "ServerAppName", "jws");
    }
    public static String getServerOnRequestPath(){
        return (String)ConfigStore.getValue("jws", "ServerOnRequestPath", "/");
    }


    public static String getSessionIdName(){
        return (String)ConfigStore.getValue("jws", "SessionIDName", "JWS");
    }
    public static int getSessionIdEncodeType(){
        return (Integer)ConfigStore.getValue("jws", "SessionIDEncodeType", 0);
    }

    public static boolean isCookieBindPort(){
        return (Boolean)ConfigStore.getValue("jws", "CookieBindPort", Boolean.TRUE);
    }

    public static int getThreadMaxParallel(){
        return (Integer)ConfigStore.getValue("jws", "ThreadMaxParallel", -1);
    }
    public static int getThreadIoMaxQueueSize(){
        return (Integer)ConfigStore.getValue("jws", "ThreadIOMaxQueueSize", 512);
    }
    // UPnP::=Universal Plug and Play
    public static boolean isEnableUpnp(){
        return (Boolean)ConfigStore.getValue("jws", "EnableUPNP", Boolean.FALSE);
    }
    // Where UPnP discovery sends its SSDP search, host:port; 127.0.0.1:<port> points it at a
    // stand-in gateway on this machine.
    public static String getUpnpDiscoveryAddress(){
        return (String)ConfigStore.getValue("jws", "UPNPDiscoveryAddress", "239.255.255.250:1900");
    }
}
