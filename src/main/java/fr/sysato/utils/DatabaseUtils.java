package fr.sysato.utils;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class DatabaseUtils {
		
	
	/**
	 * Creer une requete REPLACE dans la table {@code table} en remplissant les colonnes {@code columnsArray}.
	 * @param table Table SQL
	 * @param columnsArray Liste des colonnes a modifier
	 * @return la requete SQL : REPLACE INTO ...
	 */
	public static String createSqlReplace(String table, String[] columnsArray) {
		return "REPLACE " + createSqlInsertOrReplace(table, columnsArray); 
	}
	
	
	/**
	 * Creer une requete INSERT/REPLACE dans la table {@code table} en remplissant les colonnes {@code columnsArray}.
	 * @param table Table SQL
	 * @param columnsArray Liste des colonnes a modifier
	 * @return la requete SQL : INTO ...
	 */
	private static String createSqlInsertOrReplace(String table, String[] columnsArray) {		
		
		assert (table != null && columnsArray != null);

		// colonnes
		String columns = Arrays.toString(columnsArray);
		columns = columns.replaceFirst("\\[", "(");
		columns = columns.replaceFirst("]", ")");
		
		// valeurs
		String values = "(";
		for (int i = 0; i < columnsArray.length; i++) {
			values += "?,";
		}
		values = StringUtils.removeEnd(values,",");
		values += ")";
		
		
		// on assemble tous ca
		String sqlInsert = "INTO " + table + columns + " VALUES " + values; 		
		
		return sqlInsert;
	}
	

	
}
