// Stand-in for Amazon's Athena JDBC driver, which no public Maven registry serves: it lets
// dataSource/AmazonS3Source compile, and since no Athena service can be reached from here, every
// connect fails with an SQLException.
package com.amazon.athena.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class AthenaDriver {

	public Connection connect(String url, Properties info) throws SQLException {
		throw new SQLException("Amazon Athena cannot be reached here (" + url + "): this build carries a stand-in Athena driver");
	}
}
