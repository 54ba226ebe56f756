// Stand-in for the base module's per-user list memory (kd.epm.epbs).
package kd.epm.epbs.common.user;

public class UserMemoryBean {
}
