package app.gallano;

import android.content.Context;

import org.json.JSONException;

/**
 * Visits one reply object of the TDCP server.
 */
public abstract class CommandResponseVisitor {
    public abstract void visit(Context context, Object response) throws JSONException;
}
