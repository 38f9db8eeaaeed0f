/*
 * Builds a sample positional multi-record file descriptor in code and prints its XML form to
 * standard output, showing the shape a descriptor configuration takes. Each recordField() and
 * recordTypeDefinition() block ends with its own add(), and build() ends the whole chain.
 */
package com.alvitra.service.file.evSource;

import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorBuilder;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;

public class SampleConfiguration {

	public static void main(String[] args) throws Exception {
		
		try {
			// 1. Create the XML serializer.
			XSerializerFactory serializerFactory = XSerializerFactory.getInstance();
			XSerializer serializer = serializerFactory.createSerializer("");
			
			// Records are told apart by the key in positions 0 to 4; types B5000 and B5001 each
			// map the fields at 5 to 10 and 11 to 30 to their own spath.
			FileDescriptor fileDescriptor = FileDescriptorBuilder.positionalMultiRecord()
					.setKeyFieldStart(0)
					.setKeyFieldEnd(4)
					.setRecordGroupKey("B5000")
					.recordTypeDefinition()
						.setTypeKey("B5000")
						.setSemanticType("Record1")
						.recordField()
							.setStart(5)
							.setEnd(10)
							.addSpath("//name")
							.add()
						.recordField()
							.setStart(11)
							.setEnd(30)
							.addSpath("//lname")
							.add()
						.add()
					.recordTypeDefinition()
						.setTypeKey("B5001")
						.setSemanticType("Record2")
						.recordField()
							.setStart(5)
							.setEnd(10)
							.addSpath("//name2")
							.add()
						.recordField()
							.setStart(11)
							.setEnd(30)
							.addSpath("//lname2")
							.add()
						.add()
					.build();
						
			System.out.println(serializer.serialize(fileDescriptor));
		} catch(Exception exception) {
			// Any failure is printed here, so main ends normally despite its throws clause.
			exception.printStackTrace();
		}
	}

}
