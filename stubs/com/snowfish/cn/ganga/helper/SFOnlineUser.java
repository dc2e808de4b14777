/*
 * Stand-in for the channel SDK's signed-in user (the sign-in service is not rebuilt here): the
 * six values the bridge reads.
 */
package com.snowfish.cn.ganga.helper;

public class SFOnlineUser {
    private final long id;
    private final String channelId;
    private final String channelUserId;
    private final String userName;
    private final String productCode;
    private final String token;

    public SFOnlineUser(long id, String channelId, String channelUserId, String userName, String productCode, String token) {
        this.id = id;
        this.channelId = channelId;
        this.channelUserId = channelUserId;
        this.userName = userName;
        this.productCode = productCode;
        this.token = token;
    }

    public long getId() { return id; }
    public String getChannelId() { return channelId; }
    public String getChannelUserId() { return channelUserId; }
    public String getUserName() { return userName; }
    public String getProductCode() { return productCode; }
    public String getToken() { return token; }
}
