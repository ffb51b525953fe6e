// Stand-in for the Taobao TOP SDK (not served): com.taobao.api.TaobaoClient, the client the TOP transformer calls.
package com.taobao.api;

public interface TaobaoClient {

	TaobaoResponse execute(TaobaoRequest request) throws Exception;

	TaobaoResponse execute(TaobaoRequest request, String session) throws Exception;
}
