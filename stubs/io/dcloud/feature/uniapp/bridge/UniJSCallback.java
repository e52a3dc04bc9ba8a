/*
 * Stand-in for DCloud uni-app's UniJSCallback: a JS function handed to a module method. invoke
 * answers once; invokeAndKeepAlive answers and keeps the function usable.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
