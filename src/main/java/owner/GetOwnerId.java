package owner;

import com.weldaza.fma.Application;

import kotlin.Unit;

/**
 * Gives the id of the signed-in account, or null when no one is signed in.
 */
public class GetOwnerId {
    public String invoke(Unit unit) {
        return Application.getInstance().getDataRepository().getUserId();
    }
}
