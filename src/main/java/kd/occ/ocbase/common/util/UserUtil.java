/*
 * Reads the logged-in user from RequestContext and turns that user's channel memberships into a
 * query filter.
 */
package kd.occ.ocbase.common.util;

import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserUtil {

    public static long getUserID() {
        // Depends on a login having set the request context, as MallExample.main does before
        // running any job.
        return RequestContext.get().getCurrUserId();
    }

    public static long getCurrUserId() {
        return getUserID();
    }

    /**
     * Filter on channel id: the channels the current user belongs to (ocdbd_channeluser).
     */
    public static QFilter getCommonUserOwnersFilter() {
        QFilter filter = new QFilter("user", "=", getUserID());
        // Takes the channel column of every membership row; a user with no rows gives an "in"
        // filter over an empty list.
        return new QFilter("id", "in", QueryServiceHelper.query("ocdbd_channeluser", "channel", filter.toArray())
                .stream().map(r -> r.getLong("channel")).collect(Collectors.toList()));
    }
}
