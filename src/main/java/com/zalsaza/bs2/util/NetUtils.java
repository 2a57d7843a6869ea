package com.zalsaza.bs2.util;

import com.privonix.smartdns.SmartDns;
import com.zalsaza.bs2.util.log.DebugLog;

import java.net.MalformedURLException;
import java.net.URL;

public class NetUtils {
    
    /**
     * 初始DNService.
     */
    public static void initDns(){
        SmartDns.setDefaultHttpDnsAddr(true);
        // 5*60*1000 is 300000 ms, so cached answers last five minutes.
        SmartDns.setDnsCacheExpireTimeMs(5*60*1000);  //DNS缓存5分钟
    }
    
    /**
     * 反初始DNService.
     */
    public static void closeDns(){
        SmartDns.release();
    }
    
    /**
     * 通过DNS请求获取URL的IP地址.
     * @param urlStr URL
     * @return 解析到的IP地址，失败时返回原URL
     */
    public static String getIpByDnsURL(final String urlStr){
        String httpUrl = urlStr;
        if (httpUrl.startsWith("http:/"))
        {
            String dnsUrl = httpUrl;
            if (!httpUrl.contains("http://"))
            {
                dnsUrl = httpUrl.replaceAll("http:/", "http://");
            }

            URL url;
        	String host = "";
        	String path = "";
            try
            {
                url = new URL(dnsUrl);
                host = url.getHost();
                path = url.getPath();
            }
            catch (MalformedURLException e)
            {
                DebugLog.e("YYBS2Test", "Malformed URL: " + e.getMessage());
                return urlStr;
            }

            long beginMs = System.currentTimeMillis();

            SmartDns.DNS_RES res = null;

            try
            {
                // A null or unsuccessful answer does not throw; both fall to the else branch,
                // which logs and keeps the input string.
                res = SmartDns.getByName(host, 3000, 0);
            }
            catch (Exception e)
            {
                DebugLog.e("YYBS2Test", "getByName exception");
                return urlStr;
            }
            if (res != null && res.success)
            {

                DebugLog.i("YYBS2Test", "IPList: " + res.IPList.toString());

                httpUrl = res.IPList.get(0);
                DebugLog.i("YYBS2Test", "SmartDns request take time:" + (System.currentTimeMillis() - beginMs));
                DebugLog.i("YYBS2Test", "url request:" + httpUrl);
            }
            else
            {
                DebugLog.i("YYBS2Test", "SmartDns getByName error:" + (res == null ? "null" : res.errMsg));
            }
            
        }
            
        return httpUrl;
    }
    

}
