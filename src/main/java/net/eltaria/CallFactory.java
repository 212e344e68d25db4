/*
 * Creates a call object from a request, body, options and response callback.
 */
package net.eltaria;

public interface CallFactory {

  K4.c_2 newCall(S4.b_2 request, K4.o_2 requestBody, M4.a_2 options, K4.g_2 responseCallback);
}
