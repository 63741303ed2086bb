// Stand-in for the Wireless Messaging API (not served by a package registry): the called members.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
