// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves; written from its callers
// (002_elfin BaseLog), with only the members they use.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod { GET }
}
