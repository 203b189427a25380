/*
 * Plain holder for the address of the device being linked and a connect counter, filled by
 * LinkService.
 */
package app.ble.link;

/**
 * リンク情報（接続先と接続回数）
 */
public class LinkInfo {
    public String address;
    public int connectCount;
}
