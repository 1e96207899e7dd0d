// Stand-in for the SmartFoxServer 2X client connection settings (sfs2x.client.util.ConfigData).
package sfs2x.client.util;

public class ConfigData {
    private String host;
    /**
     * Port starts at 0, unlike SmartFoxServer's default 9933.
     */
    private int port;
    private String zone;
    private int tcpTimeoutMillis;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setTcpTimeoutMillis(int tcpTimeoutMillis) {
        this.tcpTimeoutMillis = tcpTimeoutMillis;
    }
}
