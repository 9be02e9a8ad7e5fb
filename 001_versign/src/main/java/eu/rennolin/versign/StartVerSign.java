/*
 * Verifies a file wrapped in one or more .p7m signature layers and writes XML reports on it. main
 * points the SSL trust store at the conf folder, checks the arguments and hands them to start.
 * start peels the layers from outermost inward and gives each one to VerifyManage, then merges the
 * results of every layer into one FileSignedInfo and gathers the signers of every layer. Both are
 * serialized with XStream to ResultFS.xml and ResultSS.xml, and these two files are then joined
 * between a header file and a footer file into the final result.
 */
package eu.rennolin.versign;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import it.trento.comune.j4sign.verification.command.VerifyManage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

public class StartVerSign {

	public static void main(String[] args) {
        final String confPath = System.getProperty("user.dir") + System.getProperty("file.separator") + "conf";
        // The store path is built from the working directory, so the program must be started from
        // the folder that holds conf.
        System.setProperty("javax.net.ssl.trustStore", confPath + "/CNIPA/cnipa.jks");
		final StartVerSign verify = new StartVerSign();
		System.out.println("INIZIO ELaborazione");
		verify.verifyArgs(args);
		// verifyArgs exits the JVM when fewer than five arguments are given, so args[0] to args[4]
		// exist here.
		verify.start(args[0], args[1], args[2], args[3], args[4]);
		System.out.println("FINE ELaborazione");
	}

	private void start(String pathInputFile, String fileName,
			String pathOutputFileContent, String pathOutputFileResult, String pathHeaderFooter) {
		
		String pathFile = "";
		String tempPathFile = fileName;
		final ArrayList<String> fileDaElaborare = new ArrayList<String>();
		final ArrayList<FileSignedInfo> filesInfo = new ArrayList<FileSignedInfo>();
		final SubjectSigners allSigners = new SubjectSigners();
		boolean estP7m = true;
		int countP7m = 0;
		//conto le pelli
		while(estP7m){
			if(tempPathFile.toLowerCase().lastIndexOf(".p7m")>-1){
				countP7m++;
				fileDaElaborare.add(tempPathFile);
				tempPathFile = tempPathFile.substring(0,tempPathFile.toLowerCase().lastIndexOf(".p7m"));
			}else{
				estP7m = false;
			}
		}
		
		final Iterator<String> itr = fileDaElaborare.iterator();
		boolean primoGiro = true;
		// The outermost layer is read from pathInputFile. Inner layers are read from
		// pathOutputFileContent, the directory also passed to controlFile. If the name has no
		// .p7m, nothing is verified.
		while(itr.hasNext()){
			if(primoGiro){
				pathFile = pathInputFile+itr.next();
			}else{
				pathFile = pathOutputFileContent+itr.next();
			}
			primoGiro = false;
			final VerifyManage vm = new VerifyManage(pathFile);
			filesInfo.add(vm.controlFile(pathOutputFileContent));
			allSigners.getSubjectSigner().addAll(vm.getAllSigners().getSubjectSigner());
		}
		
		FileSignedInfo layerInfo = new FileSignedInfo();
		FileSignedInfo resultInfo = new FileSignedInfo();
		final Iterator<FileSignedInfo> itf = filesInfo.iterator();
		// "vuoto" marks that no name has been taken yet, so the first layer supplies the name. The
		// result starts as passed only if there is at least one layer, and any failing layer turns
		// it to failed.
		resultInfo.setFileName("vuoto");
		resultInfo.setIsFileVerifyPassed(countP7m > 0);
		while(itf.hasNext()){
			layerInfo = itf.next();
			if(resultInfo.getFileName().compareTo("vuoto")==0){
				resultInfo.setFileName(layerInfo.getFileName());
				resultInfo.setFullFileName(layerInfo.getFullFileName());
			}
			if(!layerInfo.isIsFileVerifyPassed())
				resultInfo.setIsFileVerifyPassed(layerInfo.isIsFileVerifyPassed());
			resultInfo.getMessageErrorsFile().addAll(layerInfo.getMessageErrorsFile());
		}
		// Content name and size come from the last, innermost layer. With no layers they come from
		// an empty FileSignedInfo.
		resultInfo.setContentFileName(layerInfo.getContentFileName());
		resultInfo.setFileSize(layerInfo.getFileSize());
		//Elimino gli eventuali degli messagi d'errore
		for(int i=0;i<resultInfo.getMessageErrorsFile().size()-1;i++){
			for(int j=i+1;j<resultInfo.getMessageErrorsFile().size();j++){
				if(resultInfo.getMessageErrorsFile().get(i).equals(resultInfo.getMessageErrorsFile().get(j))){
					resultInfo.getMessageErrorsFile().set(j, "doppio");
				}
			}
		}
		resultInfo.getMessageErrorsFile().removeAll(Collections.singleton("doppio"));
		// Both files must exist before createFinalXml, which reads them back.
		createXml(allSigners, pathOutputFileResult);
		createXml(resultInfo, pathOutputFileResult);
		// The order sets the final layout: header, file result, signers, footer.
		final String[] fileNames = new String[4];
		fileNames[0] = pathHeaderFooter+"header.xml";
		fileNames[1] = pathOutputFileResult+"ResultFS.xml";
		fileNames[2] = pathOutputFileResult+"ResultSS.xml";
		fileNames[3] = pathHeaderFooter+"footer.xml";
		createFinalXml(fileNames, fileName+"_ResultFinal.xml", pathOutputFileResult);
	}

	/**
	 * Copies the bytes of each listed file in turn into one output file. Any I/O failure is
	 * rethrown unchecked and stops the run.
	 */
	private void createFinalXml(String[] fileNames, String tofileName, String pathOutputFileResult) {
		try {
		     final OutputStream outputStream = new BufferedOutputStream (new FileOutputStream(pathOutputFileResult + tofileName));
		     for (String filename : fileNames)
		     {
		          final InputStream inputStream = new BufferedInputStream(new FileInputStream(filename));
		          IOUtils.copy(inputStream, outputStream);
		          inputStream.close();
		     }
		     outputStream.close();
		} catch (IOException e) {
			System.out.println(
					"Errore I/O "+ fileNames+" to-->"+tofileName);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Aliases give the XML readable element names. The object is serialized a second time to echo
	 * the XML to standard output.
	 */
	private void createXml(SubjectSigners ss, String pathOutputFileResult) {
	    Writer out = null;
	    final XStream xstream = new XStream(new DomDriver());
        xstream.alias("allSigners", SubjectSigners.class); // xml root node
        xstream.alias("subjectSigner", SubjectSigner.class);
	    try {
	        out = new FileWriter(pathOutputFileResult + "ResultSS.xml");
	        xstream.toXML(ss, out);
	        out.flush();
	        out.close();
	    } catch (IOException e) {
	        System.out.println("Error i/o");
	        throw new RuntimeException(e);
	    }
	    System.out.println("XML:" + xstream.toXML(ss));
	}

	private void createXml(FileSignedInfo fs, String pathOutputFileResult) {
	    Writer out = null;
	    final XStream xstream = new XStream(new DomDriver());
        xstream.alias("fileSignedInfo", FileSignedInfo.class); // xml root node
        // Lists inside FileSignedInfo are written with the element name Headers.
        xstream.alias("Headers", ArrayList.class);
	    try {
	        out = new FileWriter(pathOutputFileResult + "ResultFS.xml");
	        xstream.toXML(fs, out);
	        out.flush();
	        out.close();
	    } catch (IOException e) {
	        System.out.println("Errore i/o");
	        throw new RuntimeException(e);
	    }
	    System.out.println("XML:" + xstream.toXML(fs));
	}

	/**
	 * On too few arguments it prints the ones given and exits with status -1. Otherwise it prints
	 * the first three joined together.
	 */
	private void verifyArgs(String[] args) {
		if(args.length < 5){
			System.out.println("Warning: needs 5 arguments [pathInputFile] [fileName] [pathOutputFileContent] [pathOutputFileResult] [pathHeaderFooter]");
			for(String s : args)
				System.out.println(s);
			System.exit(-1);
		}
		System.out.println(args[0]+args[1]+args[2]);
	}

}
