/*
 * Sets up the inherited rule-based XML parser to build a Mib tree from an XML MIB export. The smi
 * root becomes a Mib. Scalar, table, column, type, notification and object elements each create a
 * bean, copy the element's attributes onto it, and pass it to a method on the enclosing object.
 * Column beans go into their Table and notification objects into their Notification. Each rule
 * applies only at its exact element path, so elements placed elsewhere are ignored.
 */
package com.briberia.adapters.agent.snmp.parsers;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MibParser extends AbstractParser {
	public MibParser() {
		// Every external entity, such as a DTD reference, resolves to an empty stream, so nothing
		// is loaded from outside while parsing.
		parser.setEntityResolver(new EntityResolver() {
        	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        		return new InputSource(new InputStream() {
					@Override
					public int read() throws IOException {
						return -1;
					}
				});
        	}
        });
		// Validation is off, so documents are not checked against any DTD.
		parser.setValidating(false);
		
		Class C;
		String TAG;
		
		// The root Mib gets no set-next rule; it stays at the bottom of the object stack and is
		// what the parse returns.
		C = Mib.class;    TAG = "smi";              parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG);
		
		C = Scalar.class; TAG = "smi/nodes/scalar"; parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "addScalar", C.getName());
		// A scalar's type may come from a plain type element or from a typedef's parent or range
		// element; each of these calls setType on the enclosing Scalar.
		C = Type.class;    TAG = "smi/nodes/scalar/syntax/type";             	        parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "setType", C.getName());
		C = Type.class;    TAG = "smi/nodes/scalar/syntax/typedef/parent";          parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "setType", C.getName());
		C = Type.class;    TAG = "smi/nodes/scalar/syntax/typedef/range";             parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "setType", C.getName());
		
		C = Table.class;  TAG = "smi/nodes/table";    parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "addTable", C.getName());
		// Columns sit under table/row, but no Row object is created, so each Column is passed
		// straight to the enclosing Table.
		C = Column.class; TAG = "smi/nodes/table/row/column"; parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "addColumn", C.getName());
		C = Type.class;   TAG = "smi/nodes/table/row/column/syntax/type";         parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "setType", C.getName()); 
		// Same three type sources as for scalars, applied to the enclosing Column.
		C = Type.class;   TAG = "smi/nodes/table/row/column/syntax/typedef/parent";      parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "setType", C.getName());
		C = Type.class;    TAG = "smi/nodes/table/row/column/syntax/typedef/range";         parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "setType", C.getName());
		
		C = Notification.class;  TAG = "smi/notifications/notification"; 
		// Goes to Mib.addNotification, which keys notifications by name.
		parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "addNotification", C.getName());
		
		C = NotificationObject.class; TAG = "smi/notifications/notification/objects/object"; 
		parser.addObjectCreate(TAG, C); parser.addSetProperties(TAG); parser.addSetNext(TAG, "addNotificationObject", C.getName());
		
	}
}
