/*
 * Exercises the static lookups in DbUtil and DbConstant. These give the database type from a JDBC
 * URL or driver class name, the case used for business table and field names, the validation query
 * for a type, and the SQL script folders for a type. For the type lookups, unknown, empty or null
 * input returns null rather than throwing.
 */
package com.lc.ibps.base.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.util.DbUtil;

import org.junit.jupiter.api.Test;

class DbUtilTest {

	@Test
	void dbTypeByUrlAndDriver() {
		assertThat(DbUtil.getDbTypeByUrl("jdbc:postgresql://db.local:5432/platform")).isEqualTo(DbConstant.DB_POSTGRESQL);
		assertThat(DbUtil.getDbTypeByUrl("jdbc:sqlserver://db.local")).isEqualTo(DbConstant.DB_MSSQL);
		assertThat(DbUtil.getDbTypeByUrl("jdbc:kingbase8://db.local")).isEqualTo(DbConstant.DB_KINGBASE);
		// An unrecognised subprotocol and an empty URL both yield null.
		assertThat(DbUtil.getDbTypeByUrl("jdbc:unknown:x")).isNull();
		assertThat(DbUtil.getDbTypeByUrl("")).isNull();
		assertThat(DbUtil.getDbTypeByDriver("com.mysql.cj.jdbc.Driver")).isEqualTo(DbConstant.DB_MYSQL);
		assertThat(DbUtil.getDbTypeByDriver("dm.jdbc.driver.DmDriver")).isEqualTo(DbConstant.DB_DM);
		assertThat(DbUtil.getDbTypeByDriver("org.postgresql.Driver")).isEqualTo(DbConstant.DB_POSTGRESQL);
		assertThat(DbUtil.getDbTypeByDriver(null)).isNull();
	}

	@Test
	void tableNameCaseByDbType() {
		// Oracle folds names to upper case and MySQL to lower case. H2 and a null type get the
		// default mode, which leaves names as given.
		assertThat(DbUtil.getBusinessTableUpperOrLower("oracle")).isEqualTo(DbUtil.BUSINESS_UPPER);
		assertThat(DbUtil.getBusinessTableUpperOrLower("mysql")).isEqualTo(DbUtil.BUSINESS_LOWER);
		assertThat(DbUtil.getBusinessTableUpperOrLower("h2")).isEqualTo(DbUtil.BUSINESS_DEF);
		assertThat(DbUtil.getBusinessTableUpperOrLower(null)).isEqualTo(DbUtil.BUSINESS_DEF);
		// Passing the literal "UPPER" upper-cases the name just like the upper mode; the default
		// mode returns "Name" untouched.
		assertThat(DbUtil.fieldNameUpperOrLowerCase("UPPER", "Name")).isEqualTo("NAME");
		assertThat(DbUtil.fieldNameUpperOrLowerCase(DbUtil.BUSINESS_LOWER, "Name")).isEqualTo("name");
		assertThat(DbUtil.fieldNameUpperOrLowerCase(DbUtil.BUSINESS_DEF, "Name")).isEqualTo("Name");
	}

	@Test
	void validationQueryPerDbType() {
		// Oracle and DM use the DUAL form even when a query is supplied, so the type's own query
		// wins. MySQL has its own form.
		assertThat(DbConstant.getValidationQuerySQL("oracle", null)).isEqualTo("SELECT 1 FROM DUAL");
		assertThat(DbConstant.getValidationQuerySQL("dm", "SELECT 1")).isEqualTo("SELECT 1 FROM DUAL");
		assertThat(DbConstant.getValidationQuerySQL("mysql", null)).isEqualTo("SELECT 'x'");
		// H2 has no query of its own, so the supplied one is used. A blank supplied query throws
		// BaseException with the unsupported-type code and the type name in the message.
		assertThat(DbConstant.getValidationQuerySQL("h2", "SELECT 1")).isEqualTo("SELECT 1");
		assertThatThrownBy(() -> DbConstant.getValidationQuerySQL("h2", " "))
				.isInstanceOfSatisfying(BaseException.class, e -> assertThat(e.getCode()).isEqualTo(StateEnum.ERROR_SQL_NO_SUPPORTED_DATABASE_TYPE.getCode()))
				.hasMessageContaining("h2");
	}

	@Test
	void sqlFoldersByDbType() {
		// Install scripts live under sql/<type>/ddl or dml; upgrade scripts add an upgrade segment
		// before the type.
		assertThat(DbConstant.getDirAutoDDLSQL("mysql")).isEqualTo("sql/mysql/ddl");
		assertThat(DbConstant.getDirAutoDMLSQL("mysql")).isEqualTo("sql/mysql/dml");
		assertThat(DbConstant.getDirAutoUpgradeDDLSQL("oracle")).isEqualTo("sql/upgrade/oracle/ddl");
		assertThat(DbConstant.getDirAutoUpgradeDMLSQL("oracle")).isEqualTo("sql/upgrade/oracle/dml");
	}
}
