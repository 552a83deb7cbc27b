package com.pelmetra.manager.jdbc.dbfactory;

import javax.sql.ConnectionPoolDataSource;

//Takes care of interfacing with the users connection settings
//Allows access to manipulate, take advantage of abstraction and load different drivers
public abstract class DBFactory 
{
	//URL for driver to connect
	protected abstract String getURL();
	
	//Data source used for pooled connections
	protected abstract ConnectionPoolDataSource getDataSource();

	//Get the specific settings for an type of database
	public static Database getSettings(int type){
		
		// Type codes: 0 H2, 1 MySQL, 2 Postgres, 3 MSSQL. Any other code falls back to the
		// embedded H2 settings.
		switch(type)
		{
		case(0): return new H2Database();
		case(1): return new MySQLDatabase();
		case(2): return new PostgresDatabase();
		case(3): return new MSSQLDatabase();

		default: return new H2Database();
		}
	}
}
