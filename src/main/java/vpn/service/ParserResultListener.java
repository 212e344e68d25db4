/*
 * Single-method callback interface that receives a ParserResult.
 */
package vpn.service;

import nielsen.metersdk.localvpn.parser.ParserResult;

public interface ParserResultListener {
    void onParserResult(ParserResult parserResult);
}
