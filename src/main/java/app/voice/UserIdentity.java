/*
 * Immutable pair of user ID and agent ID that SessionApiClient sends as the X-Userid and X-Agentid
 * headers, compared by value.
 */
package app.voice;

import java.util.Objects;

import app.value.AudioValue;

/** 登录后从用户信息接口得到的远端模型身份。 */
public final class UserIdentity extends AudioValue {
    public final String userId;
    public final String agentId;

    public UserIdentity(String userId, String agentId) {
        this.userId = userId;
        this.agentId = agentId;
    }

    @Override
    public final boolean equals(Object other) {
        // Two instances are equal when both fields match, with null equal to null; hashCode mixes
        // in the same fields to stay consistent.
        return other != null
                && getClass() == other.getClass()
                && Objects.equals(userId, ((UserIdentity) other).userId)
                && Objects.equals(agentId, ((UserIdentity) other).agentId);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(userId, agentId, getClass());
    }

    @Override
    public final String toString() {
        return UserIdentity.class.getSimpleName() + "[a=" + userId + ", b=" + agentId + "]";
    }
}
