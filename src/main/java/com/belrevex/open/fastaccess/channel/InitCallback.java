package com.belrevex.open.fastaccess.channel;

/**
 * What a channel's applicationInit reports to; CommonInterfaceProxy watches onInitSuccess.
 */
public interface InitCallback {
    public void onInitSuccess();
}
