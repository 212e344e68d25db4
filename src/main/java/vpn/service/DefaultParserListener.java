/*
 * Parser callback base whose data, result and error hooks all do nothing.
 */
package vpn.service;

import nielsen.metersdk.localvpn.parser.ParserResult;

public class DefaultParserListener {

    public void onData(Object data) { }

    public void onParserResult(ParserResult parserResult) { }

    public void onError(Object throwable) { }
}
