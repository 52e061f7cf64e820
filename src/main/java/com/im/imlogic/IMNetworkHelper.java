/*
 * Tracks the device's network state for the IM layer and answers queries about network type,
 * signal strength and DNS servers. One receiver instance, registered through regist, handles
 * connectivity broadcasts. For each one it rebuilds the cached IMNetworkInfo, records the change
 * time and leaves a state code that a poller reads and clears with getAndResetNetworkChangeState.
 * getCurrentNetworkInfo serves that cache for up to a second and otherwise rebuilds it through an
 * SDK-specific query, with the two getNetworkInfo overloads mapping platform objects to numeric
 * type codes. Wi-Fi RSSI is read on every build, while the mobile strength comes from a telephony
 * listener that getMobileRSSI must install first.
 */
package com.im.imlogic;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.im.imcore.IMCore;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 网络状态监听, 以及网络类型、信号强度和DNS地址的获取
 *
 * 1、Wi-Fi Received Signal Strength Indication
 * WifiInfo -> getRssi()
 *
 * 2、Mobile GSM
 * PhoneStateListener -> onSignalStrengthsChanged -> signalStrength.getGsmSignalStrength()
 * */
public final class IMNetworkHelper extends BroadcastReceiver
{
    /**
     * */
    public static class IMNetworkInfo
    {
        /**
         * On the capabilities path this means the network has Internet capability; on the older
         * path it is NetworkInfo.isAvailable().
         */
        public boolean available;
        /**
         * On the capabilities path this means the VALIDATED capability; on the older path it is
         * NetworkInfo.isConnected().
         */
        public boolean connected;
        /**
         * Type code: 1 for Wi-Fi and 2 for cellular from capabilities; 2, 3 or 4 for the grouped
         * mobile subtypes from NetworkInfo; -1 for an unknown subtype; 1000 plus subtype; 2000
         * plus connection type; 3000 to 3006 for other transports; 0 in a default-built instance.
         */
        public int type;
        /**
         * Value returned by getWifiRSSI, which is either the reported RSSI or one of its codes:
         * 10000 to 10003, -10010, -10011 or -999.
         */
        public int wifiStrengths;
        /**
         * Copy of mGSMStrengths at build time, so it stays 10000 until a listener installed by
         * getMobileRSSI has reported.
         */
        public int mobileStrengths;

        /**
         * Both flags must hold, so the fallback instance from getCurrentNetworkInfo, which has
         * both false, reports unavailable.
         */
        public boolean isAvailable() { return connected && available; }
    }


    /**
     * 临界申明区
     * */
    protected static final Object                   mLock                      = new Object();

    /**
     * 信号管理相关类
     * */
    protected static volatile IMNetworkInfo         mCurrentNetworkInfo        = null;
    /**
     * Deadline before which getCurrentNetworkInfo(false) reuses the cache; every refresh and every
     * handled broadcast sets it one second ahead.
     */
    protected static volatile long                  mLastUpdateTimestamp       = 0;

    /**
     * 网络状态广播监听数据区域
     * */
    protected static volatile long                  mNetworkStateChanged       = 0;
    /**
     * Wall-clock time of the last broadcast that ended in state 1000 or 2000; a broadcast with an
     * empty action leaves it unchanged.
     */
    protected static volatile long                  mNetworkStateChangeTimestamp = 0;

    /**
     * GSM网络支持
     * */
    protected static volatile int                   mGSMStrengths              = 10000;

    /**
     * 单例实现
     * */
    protected static       IMNetworkHelper          _singleton                 = null;//工具对象单例
    public static IMNetworkHelper getInstance()
    {
        if ( _singleton == null )
        {
            synchronized ( IMNetworkHelper.class )
            {
                // The second check inside the lock keeps two threads that both saw null from each
                // creating an instance.
                if ( _singleton == null )
                {
                    _singleton = new IMNetworkHelper();
                }
            }
        }

        return _singleton;
    }


    /**
     * 广播消息接收注册和取消
     * */
    public static void regist(Context context)
    {
        // A null context is ignored, so nothing is registered.
        if ( context == null ) { return; }
        IntentFilter intentFilter = new IntentFilter();

        // 监听网络变更
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Every registration uses the one shared instance, so all broadcasts land in the same
        // static state.
        context.registerReceiver(getInstance(), intentFilter);
    }
    public static void unregist(Context context)
    {
        if ( context == null ) { return; }
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered on this context, so this call must follow a matching regist.
        context.unregisterReceiver(getInstance());
    }

    /**
     * 消费action广播
     * */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if ( action == null || action.length() <= 0 )
        {
            // -1 marks a broadcast with no usable action; neither timestamp nor cache is touched.
            setNetworkChangeState(-1);
        }
        else
        {
            if ( ConnectivityManager.CONNECTIVITY_ACTION.equals(action) )
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if ( connectivityManager != null )
                {
                    // API 28 and above read the capabilities of the active network; lower levels
                    // read getActiveNetworkInfo.
                    if ( android.os.Build.VERSION.SDK_INT >= 28 )
                    {
                        Network network = connectivityManager.getActiveNetwork();
                        if ( network != null )
                        {
                            // Moving the cache deadline one second ahead makes
                            // getCurrentNetworkInfo(false) return this fresh result instead of
                            // querying the system again at once.
                            mLastUpdateTimestamp = System.currentTimeMillis() + 1000;
                            mNetworkStateChangeTimestamp = System.currentTimeMillis();
                            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                            IMNetworkInfo info = getNetworkInfo(capabilities);
                            mCurrentNetworkInfo = info;
                            // 1000 tells the poller that a change with an active network was seen.
                            setNetworkChangeState(1000);

                            if ( info != null )
                                IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGED "+info.type+"/"+info.connected+"/"+info.available);
                            else
                                IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGED_UNKNOW");

                            // As on the pre-28 path, success does not reach the 2000 state below.
                            return;
                        }
                    }
                    else
                    {
                        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                        if ( info != null )
                        {
                            mLastUpdateTimestamp = System.currentTimeMillis() + 1000;
                            mNetworkStateChangeTimestamp = System.currentTimeMillis();
                            IMNetworkInfo networkInfo = getNetworkInfo(info);
                            mCurrentNetworkInfo = networkInfo;
                            setNetworkChangeState(1000);

                            if ( networkInfo != null )
                                IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGED "+networkInfo.type+"/"+networkInfo.connected+"/"+networkInfo.available);
                            else
                                IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGED_UNKNOW");

                            return;
                        }
                    }
                }

                // Reached when there is no connectivity manager or no active network, on either
                // API path.
                IMCore.writeLogContent(true, "IM_NETWORK_STATE_CHANGE_DISABLED!");

                mNetworkStateChangeTimestamp = System.currentTimeMillis();
                // 2000 tells the poller that the change left no active network; the cached info is
                // kept as it was.
                setNetworkChangeState(2000);
            }
        }
    }

    /**
     * 信号状态属性操作
     * */
    public static long getAndResetNetworkChangeState()
    {
        // Reading and clearing under one lock means a setNetworkChangeState call cannot slip in
        // between them and be lost unreported. A return of 0 means nothing new since the last
        // poll.
        synchronized (mLock)
        {
            final long lastState = mNetworkStateChanged;
            mNetworkStateChanged = 0;
            return lastState;
        }
    }
    public static void setNetworkChangeState(int state)
    {
        synchronized (mLock)
        {
            // The code is overwritten, not queued: if 1000 and then 2000 arrive before a poll,
            // only 2000 is reported.
            mNetworkStateChanged = state;
        }
    }

    /**
     * 获取网络发生变化的时间戳
     * */
    public static long getNetworkChangeTimestamp()
    {
        return mNetworkStateChangeTimestamp;
    }

    /**
     * 获取当前手机连接的网络类型
     * */
    public static IMNetworkInfo getCurrentNetworkInfo(boolean force)
    {
        // 防止重复快速获取网络信息,1000MS内只能获取一次最新网络数据
        if ( System.currentTimeMillis() < mLastUpdateTimestamp && mCurrentNetworkInfo != null && !force )
        {
            // Example: a refresh at time t sets the deadline to t+1000. A call at t+500 returns
            // the cache, while a call at t+1200, or any forced call, queries again.
            return mCurrentNetworkInfo;
        }

        mLastUpdateTimestamp = System.currentTimeMillis() + 1000;
        // API 28 and above use the capability query; 21 through 27 check NetworkInfo for each
        // network; below 21 only the active network is read.
        if ( android.os.Build.VERSION.SDK_INT >= 28 )
        {
            mCurrentNetworkInfo = getCurrentNetworkInfo_ge_api23();
        }
        else if ( android.os.Build.VERSION.SDK_INT >= 23 )
        {
            mCurrentNetworkInfo = getCurrentNetworkInfo_ge_api21();
        }
        else if ( android.os.Build.VERSION.SDK_INT >= 21 )
        {
            mCurrentNetworkInfo = getCurrentNetworkInfo_ge_api21();
        }
        else
        {
            mCurrentNetworkInfo = getCurrentNetworkInfo_lt_api21();
        }
        if ( mCurrentNetworkInfo == null )
        {
            // The method never returns null: a failed query leaves a default instance with type 0
            // and both flags false.
            mCurrentNetworkInfo = new IMNetworkInfo();
        }
        return mCurrentNetworkInfo;
    }


    /**
     * 获取手机当前主流连接网络类型 API LEVEL >= 23版本
     * */
    public static IMNetworkInfo getCurrentNetworkInfo_ge_api23()
    {
        // Returns null when there is no application, no manager, no networks, or no network that
        // is both Internet-capable and validated.
        Application application = IMBaseHelper.getInstance().getApplication();
        if ( application == null )
        {
            return null;
        }

        // 获取连接管理器指针
        ConnectivityManager cm = null;
        Network[] networks = null;
        try
        {
            cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ( cm != null )
            {
                networks = cm.getAllNetworks();
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        // Any exception during lookup is printed and swallowed, leaving cm or networks null so the
        // checks below return null.
        if ( cm == null )
        {
            return null;
        }

        // 获取所有有效网络连接
        if ( networks == null || networks.length <= 0 )
        {
            return null;
        }

        // 获取当前可用的一个指定网络连接(取最后一个满足条件的网络)
        IMNetworkInfo info = null;
        // Each qualifying network overwrites info. When both Wi-Fi and cellular qualify, the
        // result follows the order getAllNetworks returns.
        for ( int i = 0; i < networks.length; ++i )
        {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(networks[i]);
            if ( capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) )
            {
                info = getNetworkInfo(capabilities);
            }
        }
        return info;
    }


    /**
     * 获取手机当前主流连接网络类型 API LEVEL >= 21 版本
     * */
    public static IMNetworkInfo getCurrentNetworkInfo_ge_api21()
    {
        // Same flow as the capability query, but a network qualifies when its NetworkInfo is both
        // available and connected.
        Application application = IMBaseHelper.getInstance().getApplication();
        if ( application == null )
        {
            return null;
        }

        // 获取连接管理器指针
        ConnectivityManager cm = null;
        Network[] networks = null;
        try
        {
            cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ( cm != null )
            {
                networks = cm.getAllNetworks();
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        if ( cm == null )
        {
            return null;
        }

        // 获取所有有效网络连接
        if ( networks == null || networks.length <= 0 )
        {
            return null;
        }

        // 获取当前可用的一个指定网络连接(取最后一个满足条件的网络)
        IMNetworkInfo info = null;
        for ( Network network : networks )
        {
            NetworkInfo networkInfo = null;
            try
            {
                // A failure for one network is printed and that network is skipped; the loop goes
                // on with the rest.
                networkInfo = cm.getNetworkInfo(network);
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            if ( networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected() )
            {
                info = getNetworkInfo(networkInfo);
            }
        }
        return info;
    }

    /**
     * 获取手机当前主流连接网络类型 API LEVEL < 21 版本
     * */
    public static IMNetworkInfo getCurrentNetworkInfo_lt_api21()
    {
        // Reads only the active network and maps it whether or not it is connected; the flags in
        // the result carry that state.
        Application application = IMBaseHelper.getInstance().getApplication();
        if ( application == null )
        {
            return null;
        }

        // 获取连接管理器指针
        ConnectivityManager cm = null;
        NetworkInfo info = null;
        try
        {
            cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ( cm != null )
            {
                info = cm.getActiveNetworkInfo();
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        // A null here covers a missing manager, no active network and a swallowed exception.
        if ( info == null )
        {
            return null;
        }

        // 获取当前可用的一个指定网络连接
        return getNetworkInfo(info);
    }

    /**
     * 获取信号类型字段
     * */
    public static IMNetworkInfo getNetworkInfo(NetworkCapabilities capabilities)
    {
        if ( capabilities == null )
        {
            return null;
        }

        IMNetworkInfo info = new IMNetworkInfo();
        // On this path every cellular network gets type 2, unlike the NetworkInfo overload, which
        // splits mobile subtypes into 2, 3 and 4.
        info.available = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        info.connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        // 获取当前WIFI信号强度
        info.wifiStrengths = getWifiRSSI();

        // 获取当前GSM信号强度
        info.mobileStrengths = mGSMStrengths;

        // Transports are tested in this order and the first match wins, so a network that lists
        // several transports gets the code of the earliest one checked.
        if ( capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) )
        {
            info.type = 1;
        }
        else if ( capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) )
        {
            info.type = 2;
        }
        else if ( capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) )
        {
            info.type = 3002;
        }
        else if ( capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) )
        {
            info.type = 3003;
        }
        else if ( capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) )
        {
            info.type = 3004;
        }
        else if ( android.os.Build.VERSION.SDK_INT >= 26 && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) )
        {
            info.type = 3005;
        }
        else if ( android.os.Build.VERSION.SDK_INT >= 27 && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) )
        {
            info.type = 3006;
        }
        else
        {
            // 3000 means none of the listed transports matched.
            info.type = 3000;
        }
        return info;
    }
    public static IMNetworkInfo getNetworkInfo(NetworkInfo networkInfo)
    {
        if ( networkInfo == null )
        {
            return null;
        }

        IMNetworkInfo info = new IMNetworkInfo();
        // Every branch of the switch below overwrites this 0.
        info.type = 0;
        info.available = networkInfo.isAvailable();
        info.connected = networkInfo.isConnected();

        // 获取当前WIFI信号强度
        info.wifiStrengths = getWifiRSSI();

        // 获取当前GSM信号强度
        info.mobileStrengths = mGSMStrengths;

        switch (networkInfo.getType())
        {
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile subtypes are grouped: 1xRTT, CDMA, EDGE, GPRS and iDEN give 2; the EVDO,
                // eHRPD, HSPA-family and UMTS subtypes give 3; LTE gives 4.
                switch (networkInfo.getSubtype())
                {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        info.type = 2;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        info.type = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        info.type = 4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        info.type = -1;
                        break;
                    default:
                        // Other subtypes are offset by 1000; for example NETWORK_TYPE_NR (20)
                        // becomes 1020.
                        info.type = 1000 + networkInfo.getSubtype();
                        break;
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
                info.type = 1;
                break;
            default:
                // Other connection types are offset by 2000; for example TYPE_ETHERNET (9) becomes
                // 2009, which keeps them apart from the mobile codes.
                info.type = 2000 + networkInfo.getType();
                break;
        }
        return info;
    }


    /**
     * 获取当前DNS地址
     * */
    protected static String[] getWifiDnsList_lt_23()
    {
        // Builds the Wi-Fi DNS list from the DHCP lease's dns1 and dns2 words. It returns null
        // when the manager or the lease is missing.
        Application application = IMBaseHelper.getInstance().getApplication();
        if ( application == null )
        {
            return null;
        }

        WifiManager wifiManager = null;
        DhcpInfo info = null;
        try
        {
            wifiManager = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if ( wifiManager != null )
            {
                info = wifiManager.getDhcpInfo();
                wifiManager.getConnectionInfo();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        if ( wifiManager == null )
        {
            return null;
        }
        if ( info == null )
        {
            return null;
        }

        List<String> ips = new ArrayList<>();
        // A zero word means no server and is skipped, so the result can be an empty array.
        if ( info.dns1 != 0 )
        {
            String ip = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (info.dns1&0xFF), (info.dns1&0xFF00)>>8, (info.dns1&0xFF0000)>>16, (info.dns1&0xFF000000)>>>24);
            ips.add(ip);
        }
        if ( info.dns2 != 0 )
        {
            String ip = String.format(Locale.ENGLISH, "%d.%d.%d.%d", (info.dns2&0xFF), (info.dns2&0xFF00)>>8, (info.dns2&0xFF0000)>>16, (info.dns2&0xFF000000)>>>24);
            ips.add(ip);
        }
        return ips.toArray(new String[0]);
    }
    protected static String[] getMobileDnsList_lt_23()
    {
        Application application = IMBaseHelper.getInstance().getApplication();
        if ( application == null )
        {
            return null;
        }

        TelephonyManager telephonyManager = null;
        try
        {
            telephonyManager = (TelephonyManager) application.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        if ( telephonyManager == null )
        {
            return null;
        }

        return null;
    }
    protected static String[] getDnsList_lt_23()
    {
        return getMobileDnsList_lt_23();
    }
    protected static String[] getDnsList_ge_23()
    {
        // Returns the DNS servers of the active network's link properties, or null when the
        // manager, the network, the properties or the server list is missing.
        Application application = IMBaseHelper.getInstance().getApplication();
        if ( application == null )
        {
            return null;
        }

        // 获取连接管理器指针
        ConnectivityManager cm = null;
        Network network = null;
        LinkProperties linkProperties = null;

        try
        {
            cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if ( cm != null )
            {
                network = cm.getActiveNetwork();
                if ( network != null )
                {
                    linkProperties = cm.getLinkProperties(network);
                }
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        if ( cm == null )
        {
            return null;
        }
        if ( network == null )
        {
            return null;
        }
        if ( linkProperties == null )
        {
            return null;
        }

        // 获取DNS服务库
        List<InetAddress> servers = linkProperties.getDnsServers();
        if ( servers == null || servers.isEmpty() )
        {
            return null;
        }

        List<String> ips = new ArrayList<>();
        for ( int i = 0; i < servers.size(); ++i )
        {
            String ip = servers.get(i).getHostAddress();
            // Entries with a null or empty host address are dropped.
            if ( ip != null && ip.length() > 0 )
            {
                ips.add(ip);
            }
        }

        // The method returns null rather than an empty array when nothing usable is left.
        if ( ips.isEmpty() )
        {
            return null;
        }
        return ips.toArray(new String[0]);
    }
    public static String[] getDnsList()
    {
        // Chooses between the link-properties lookup on API 23 and above and the older lookup
        // below it.
        if ( android.os.Build.VERSION.SDK_INT >= 23 )
        {
            return getDnsList_ge_23();
        }
        return getDnsList_lt_23();
    }

    protected static int getWifiRSSI()
    {
        // Positive codes 10000 to 10003 mark a missing application, context, WifiManager or
        // connection info. Negative codes -10010 and -10011 mark an exception or other throwable
        // while getting connection info.
        Application application = IMBaseHelper.getInstance().getApplication();
        if ( application == null )
        {
            return 10000;
        }

        Context context = application.getApplicationContext();
        if ( context == null )
        {
            return 10001;
        }

        WifiInfo info = null;
        try
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if ( wifiManager == null )
            {
                return 10002;
            }
            info = wifiManager.getConnectionInfo();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -10010;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return -10011;
        }

        if ( info == null )
        {
            return 10003;
        }

        // The reading is turned into decimal text and parsed back, so rssi equals getRssi(); -999
        // remains only if parsing throws.
        int rssi = -999;
        String res = "" + info.getRssi();
        if ( !res.isEmpty() )
        {
            try
            {
                rssi = Integer.parseInt(res);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        return rssi;
    }
    public static int getMobileRSSI(Context context)
    {
        // 获取全局context对象
        if ( context == null )
        {
            // With no context passed in, the application context is used instead, and it returns
            // the same 10000 or 10001 codes as getWifiRSSI when that is missing.
            Application application = IMBaseHelper.getInstance().getApplication();
            if ( application == null ) { return 10000; }
            context = application.getApplicationContext();
            if ( context == null ) { return 10001; }
        }

        // 获取电信管理类对象
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if ( telephonyManager == null )
        {
            return 10002;
        }

        // 启用信号强度监听
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState state) {
                state.getState();
                super.onServiceStateChanged(state);
            }

            // Signal Strength
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                // The volatile write makes the new raw GSM value visible to later getNetworkInfo
                // builds on any thread.
                mGSMStrengths = signalStrength.getGsmSignalStrength();
                super.onSignalStrengthsChanged(signalStrength);
            }
        };
        // Only LISTEN_SIGNAL_STRENGTHS is requested, so this registration does not trigger
        // onServiceStateChanged.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // 0 only reports that the listener was installed; the strength arrives later through the
        // callback.
        return 0;
    }
}
