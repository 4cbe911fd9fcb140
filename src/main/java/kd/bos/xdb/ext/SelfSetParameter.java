/*
 * A parameter that binds itself at a given PreparedStatement index and exposes its raw value
 * through getValue.
 */
package kd.bos.xdb.ext;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 自己绑定到语句上的参数值。用作in参数时getValue返回Object[](元素也可以是SelfSetParameter)。
 */
public interface SelfSetParameter {

    Object getValue();

    void setParameter(PreparedStatement ps, int parameterIndex) throws SQLException;
}
