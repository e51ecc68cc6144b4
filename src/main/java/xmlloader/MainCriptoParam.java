/*
 * Reads a parameter XML file whose settings are Base64-encoded, decodes them into mail, folder and
 * certificate settings, then logs into an IMAP mailbox and works through the unread messages in
 * INBOX. Each named attachment of a multipart message is saved to the save folder with spaces
 * turned into underscores. XML attachments are rewritten by Conversor, classified as NFe or CTe by
 * readTipoXmlFile, and have their access key and series read from the file. The key is checked
 * through the status and situation query classes, and the file is renamed with a prefix into the
 * save or error folder, or deleted. The message's SEEN flag is set true once its attachment is
 * filed or discarded, and false when a check must be retried, so the next run's unread search
 * finds it again; readXmlParam must run before descriptoGrafaArquivo, which must run before main
 * copies the decoded values into the working fields.
 */
package xmlloader;

import biz.source_code.base64Coder.Base64Coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;
import javax.mail.search.FlagTerm;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All state is static and shared between main and the helpers, so one run per JVM reads and
 * overwrites the same fields for every attachment.
 */
public class MainCriptoParam
{
    /**
     * Logger instance used only to open and close the log through IniciaLOG and FinalizaLOG;
     * single entries go through the static PrintLog.GeraLog.
     */
    static PrintLog Log = new PrintLog();             
	/**
	 * Parameter file path, taken from the first argument and replaced by the fourth when one is
	 * given; each readXmlParam call in main parses this file again.
	 */
	static File XmlParam = null;

	/**
	 * Decoded forms of the Cripto* values, filled by descriptoGrafaArquivo after Base64 decoding
	 * and removal of control characters and the literal text &#0;; main then copies them into the
	 * working fields.
	 */
	static String DeCriptohost = null;
    static String DeCriptouser = null;
    static String DeCriptopassword = null;
    
    /**
     * Folder, certificate and code settings decoded the same way; each maps to one param_N tag
     * through the switch in readXmlParam.
     */
    static String DeCriptocPastaSalvaXml = null;
    static String DeCriptoTipoCertif = null;
    static String DeCriptoSenhaCertif = null;
    static String DeCriptoCaminhoCert = null;
    static String DeCriptocPastaErro = null;
    static String DeCriptocPastaConf = null;
    static String DeCriptocEpCodigo = null;
    static String DeCriptocEstabCodigo = null;
	
	/**
	 * Raw Base64 strings read from the ttDadosXMLLoader element of the parameter file; a missing
	 * tag or unreadable file leaves the value null here.
	 */
	static String Criptohost = null;
    static String Criptouser = null;
    static String Criptopassword = null;
    
    /**
     * Base64 values for the save folder, certificate type, certificate password, certificate path,
     * error folder, config folder and the two codes, read by main with iTipo 4 to 11 in that
     * order.
     */
    static String CriptocPastaSalvaXml = null;
    static String CriptoTipoCertif = null;
    static String CriptoSenhaCertif = null;
    static String CriptoCaminhoCert = null;
    static String CriptocPastaErro = null;
    static String CriptocPastaConf = null;
    static String CriptocEpCodigo = null;
    static String CriptocEstabCodigo = null;
    
    /**
     * Series and access key of the attachment in progress; seeded from arguments two and three,
     * but each XML attachment overwrites both before they are used.
     */
    static String serieDanfe = null;
    static String chaveDanfe = null;
    /**
     * IMAP host and credentials passed to store.connect.
     */
    static String host = null;
    static String user = null;
    static String password = null;
    /**
     * Folder where attachments are written and where authorized files keep their NFE_ or CTE_
     * prefixed name.
     */
    static String cPastaSalvaXml = null; 
    /**
     * The text "1" selects the service status check followed by NFeConsultaStatusServicoA1; any
     * other value sends NFe keys straight to NfeConsultaStatusServicoA3.
     */
    static String TipoCertif = null;  
    /**
     * cStat of the NFe situation reply: "100" files the attachment as authorized, "999" deletes it
     * for a retry, any other value moves it to the error folder.
     */
    static String SitNfe = null;
    /**
     * cStat of the service status reply; only "107" leads on to the situation query.
     */
    static String StatusServico = null;
    /**
     * cStat of the CTe situation reply: "100" files the attachment as CTE_, any other value, null
     * included, as CTE_NAUTORIZ_ in the error folder.
     */
    static String SitCte = null;
    /**
     * Raw XML text returned by the last query, parsed by the readXmlFromString* helpers.
     */
    static String contRetorno = null;
    static String SenhaCertif = null;
    static String CaminhoCert = null;
    /**
     * Name used to build each destination path; after conversion it carries the I_ prefix, so an
     * authorized NFe ends up as NFE_I_<name>.
     */
    static String NomeArq = null;
    /**
     * Folder that receives the INVALIDO_, NFE_NAUTORIZ_, CTE_NAUTORIZ_ and ARQ_NAO_VALID_SRF_
     * files.
     */
    static String cPastaErro = null; 
    /**
     * Passed to IniciaLOG and to each query object as its config folder.
     */
    static String cPastaConf = null;
    /**
     * "CTe", "Nfe" or null as returned by readTipoXmlFile.
     */
    static String cTipoArq = null;
    static String cUFExtenso = null;
    static String NomeFile = null;
	/**
	 * Decoded from param_1 and param_2 of the parameter file and copied here by main.
	 */
	static String cEpCodigo = null;
	static String cEstabCodigo = null;


	/**
	 * Runs one pass: load and decode the settings, start the log, connect, process the unread
	 * INBOX messages, then close the folder, the store and the log. A failed connect is logged and
	 * ends the run after closing the log; a failure inside one message is logged by the
	 * per-message catch and the loop moves on.
	 */
	public static void main(String[] args) throws Exception 
    {
           
            /* recupera os argumentos */
            String cUFExtenso = null;		    
            // These locals hide the static cUFExtenso and NomeFile fields, so the values main
            // assigns to those names never reach the statics.
            String NomeFile = null;

            // Arguments are read by position: one argument names the parameter file; with four or
            // more, the fourth replaces the first as the parameter file and arguments two and
            // three seed series and key, while later ones are ignored.
            for (int i=0; i < args.length; i++){

            	if (i == 0) XmlParam = new File(args[i]);
                if (i == 1) serieDanfe = args[i];
                if (i == 2) chaveDanfe = args[i];
				if (i == 3) XmlParam = new File(args[i]);    

			}

			/* Carrega o XML com todos os parametrizadores */
			Criptohost = readXmlParam(XmlParam, 1);
            // Each call parses the parameter file again and returns one tag of its first
            // ttDadosXMLLoader element; iTipo 1 to 11 read param_6, 7, 8, 3, 12, 11, 9, 4, 5, 1
            // and 2.
            Criptouser = readXmlParam(XmlParam, 2);
            Criptopassword = readXmlParam(XmlParam, 3);
            CriptocPastaSalvaXml = readXmlParam(XmlParam, 4);
            CriptoTipoCertif = readXmlParam(XmlParam, 5);
            CriptoSenhaCertif = readXmlParam(XmlParam, 6);
            CriptoCaminhoCert = readXmlParam(XmlParam, 7);
            CriptocPastaErro = readXmlParam(XmlParam, 8);
            CriptocPastaConf = readXmlParam(XmlParam, 9);
            CriptocEpCodigo = readXmlParam(XmlParam, 10);
            CriptocEstabCodigo = readXmlParam(XmlParam, 11);

            /* Descriptografa os parametros */
            descriptoGrafaArquivo(null);


            // The working fields take the decoded values produced by descriptoGrafaArquivo just
            // above; run before it, they would copy nulls.
            host = DeCriptohost;
            user = DeCriptouser;
            password = DeCriptopassword;

            cPastaSalvaXml = DeCriptocPastaSalvaXml;
            TipoCertif = DeCriptoTipoCertif;
            SenhaCertif = DeCriptoSenhaCertif;
            CaminhoCert = DeCriptoCaminhoCert;
            cPastaErro = DeCriptocPastaErro;
            cPastaConf = DeCriptocPastaConf;
            cEpCodigo = DeCriptocEpCodigo;
            cEstabCodigo = DeCriptocEstabCodigo;

            /* Inicio do LOG */
            Log.IniciaLOG(cPastaConf);
            
            /* Use the system properties */
            Properties properties = System.getProperties();
            /* Get a Session object */
            Session session = Session.getDefaultInstance(properties, null);
           
            /* Get a Store object */
            Store store = session.getStore("imap");
            
            // Connecting is the only setup step whose failure is caught here: it is logged, the
            // log is closed and main returns before any folder is opened.
            try{
                store.connect(host,user,password);
            }
            catch(Exception connestab){
                PrintLog.GeraLog(connestab.toString());
                Log.FinalizaLOG("");
                return;
            }
            
            /* Open a Folder */
            Folder folder = store.getFolder("INBOX");
            
            // Read-write mode is needed because the loop changes each message's SEEN flag on the
            // server; JavaMail refuses flag changes on a folder opened READ_ONLY.
            folder.open(Folder.READ_WRITE);

            /* Search unread messages */
            Message[] messages = folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));				
            
            // The search returns only messages without SEEN, so a message whose flag is set back
            // to false below is found again by the next run. Reading an IMAP message's content in
            // a read-write folder normally marks it seen on the server, which is why the retry
            // branches reset the flag explicitly.
            for (int i = 0; i<messages.length; i++) {
                
                // NomeFile is also cleared at the top of each body part below, so no name carries
                // over from a previous message or part.
                if(!messages[i].isSet(Flags.Flag.SEEN) && !messages[i].isSet(Flags.Flag.ANSWERED)){
                    NomeFile = null;
                }
                
                // Any exception while handling this message, from I/O, parsing, a query or a null
                // value, goes to the catch at the end of the loop and costs only this message;
                // flag changes made before it stay in place.
                try{
                    // getContent is called once to test and once to cast; a message that is not
                    // multipart is only logged with its subject.
                    if (messages[i].getContent() instanceof Multipart) {
                        Multipart multipart = (Multipart) messages[i].getContent();

                        // Parts are handled in order, and each can set the message's SEEN flag, so
                        // the flag ends as set by the last part that reaches a flag change.
                        for (int j = 0; j < multipart.getCount(); j++) {
                            BodyPart bodyPart = multipart.getBodyPart(j);
                            InputStream is = bodyPart.getInputStream();
                            NomeFile = null;

                            if(bodyPart.getFileName() != null){
                                // MimeUtility.decodeText turns MIME encoded-word file names into
                                // plain text before the directory part is dropped, so the file is
                                // written directly inside the save folder.
                                try
                                {
                                    /* Mantem apenas o nome do anexo, sem diretorios */
                                    NomeFile = new File(MimeUtility.decodeText(bodyPart.getFileName())).getName();
                                }
                                catch(Exception e)
                                {
                                    // A name that cannot be decoded is logged and leaves NomeFile
                                    // null, so this part is skipped.
                                    PrintLog.GeraLog(e.toString());
                                }
                            }                    

                            // Only a part with a file name of its own is saved; a part without one
                            // (body text, a footer) is skipped.
                            if(NomeFile != null){
                                // The file is first written under its decoded name, spaces
                                // included; an existing file of that name is overwritten.
                                File f = new File(cPastaSalvaXml + "/" + NomeFile);
                                System.out.println("Anexo: "+NomeFile);
                                FileOutputStream fos = new FileOutputStream(f);
                                BufferedOutputStream bos = new BufferedOutputStream(fos);
                                // Reading one byte per call goes through the buffers on both
                                // sides, so the copy does not turn into one system call per byte.
                                BufferedInputStream bis = new BufferedInputStream(is);
                                int aByte;

                                // A failed read or write stops the copy; the streams are closed
                                // either way and the outer catch logs the error.
                                try (fos; bos; bis) {
                                    while ((aByte = bis.read()) != -1){
                                        try {
                                                bos.write(aByte);
                                        }
                                        catch(Exception e2) { 
                                            // A write error is logged here and rethrown, which
                                            // ends the copy and the try, and the per-message catch
                                            // then logs it a second time.
                                            PrintLog.GeraLog(e2.toString());
                                            throw e2;
                                        }
                                    }

                                    // Flushing before close pushes the last buffered bytes to the
                                    // file; the try-with-resources then closes the same streams
                                    // again on exit.
                                    bos.flush();
                                    bos.close();
                                    bis.close();
                                    fos.close();
                                }

                                // Example: an attachment "nota fiscal.xml" is saved under that
                                // name, NomeArq becomes "nota_fiscal.xml", and the file is renamed
                                // to it.
                                NomeArq = f.getName();                                                
                                NomeArq = NomeArq.replaceAll(" ", "_");                                
                                File RenFile = new File(cPastaSalvaXml + "/" + NomeArq);
                                // f keeps naming the pre-rename path; the file is reached through
                                // RenFile from here on.
                                f.renameTo(RenFile);
                                
                                fos.close();

                                /* Conversor do Arquivo */
                                String extensao = getExtensao(f.getName());

                                // Cleared so the type of an earlier attachment cannot carry over
                                // to this one.
                                cTipoArq = null; 

                                // The extension comes from the pre-rename name, which underscores
                                // do not change, and is lower-cased first, so ".XML" also counts.
                                if("xml".equals(extensao.toLowerCase())){ 

                                    // Conversor writes an I_ prefixed copy in the save folder and
                                    // deletes RenFile, so f now names the copy; for
                                    // nota_fiscal.xml that is I_nota_fiscal.xml.
                                    f = Conversor(RenFile, cPastaSalvaXml);
                                    PrintLog.GeraLog("Processando: " + f.getName());

                                    // NomeArq now carries the I_ prefix, so each destination below
                                    // has the form PREFIX_I_<name>.
                                    NomeArq = f.getName();                                                
                            
                                    /* Verifica o Tipo do Arquivo */
                                    cTipoArq = readTipoXmlFile(f);
                                    
                                    // A file with neither a CTe nor an nfeProc element, or one
                                    // that fails to parse, is moved to the error folder as
                                    // INVALIDO_I_<name> and its message marked seen.
                                    if(cTipoArq == null)
                                    {
                                    	File ArqDestino = new File(cPastaErro + "/INVALIDO_" +  NomeArq);
                                    	messages[i].setFlag(Flags.Flag.SEEN, true);

                                    	if(fos != null){
                                            fos.flush();
                                            fos.close();
                                        }
                                    	
	                                    fos.close();
	                                    if(f.exists() && f.isFile()){                                                        
	                                        f.renameTo(ArqDestino);
	                                    }
	                                    
	                                    // After a successful rename nothing is left at f, so this
	                                    // delete only acts when the rename did not move the file.
	                                    if(f.exists() && f.isFile()){                                                        
	                                        f.delete();
	                                    }

	                                    // continue goes to the next body part of this same
	                                    // message, not to the next message.
	                                    continue;
                                    }

                                    // NFe files take chNFe and CTe files take chCTe from their
                                    // infProt elements; when several exist, the last one wins.
                                    if("Nfe".equals(cTipoArq)){
                                    	chaveDanfe = readXmlFile(f);
                                    }else{
                                    	chaveDanfe = readXmlFileCte(f);
                                    }

                                    // Series comes from the serie tag of the last ide element and
                                    // is null if the file has none.
                                    serieDanfe = readSerieXmlFile(f);

                                    // Only an NFe with a readable key goes to the NFe checks; a
                                    // CTe, or an NFe whose key is null, takes the else branch
                                    // further down.
                                    if(chaveDanfe != null && "Nfe".equals(cTipoArq)){

                                    	// The first two characters of the key choose which state
                                    	// the unavailability messages below name; a key starting
                                    	// "35" logs the SP message.
                                    	cUFExtenso = chaveDanfe.substring(0, 2);		                                        

                                    	if("1".equals(TipoCertif)){

                                    		/* Validação Serviço Nfe */   
                                    		ConsultaStatusServNFe ConsultaStatus = new ConsultaStatusServNFe();
                                    		ConsultaStatus.setChaveNFE(chaveDanfe);
                                    		ConsultaStatus.setSenhaCertificado(SenhaCertif);
                                    		ConsultaStatus.setCaminhoCertificado(CaminhoCert);
                                    		ConsultaStatus.setSerieNFE(serieDanfe);
                                    		ConsultaStatus.setPastaConfig(cPastaConf);
                                    		// The reply comes back as raw XML text in contRetorno
                                    		// and is parsed for cStat in the next step.
                                    		contRetorno = ConsultaStatusServNFe.ConsultaSituacao(null); 
                                    		
                                    		// A reply without retConsStatServ, or one that does
                                    		// not parse, gives null, which fails the "107" test
                                    		// below.
                                    		StatusServico = readXmlFromStringStatus(contRetorno);

                                    		// Only status "107" moves on to the situation query
                                    		// for this key; any other value deletes the file and
                                    		// leaves the message unseen.
                                    		if("107".equals(StatusServico)){

                                    			NFeConsultaStatusServicoA1 ConsultaNFe = new NFeConsultaStatusServicoA1();  
                                    			ConsultaNFe.setChaveNFE(chaveDanfe);
                                    			ConsultaNFe.setSerieNFE(serieDanfe);
                                    			ConsultaNFe.setSenhaCertificado(SenhaCertif);
                                    			ConsultaNFe.setCaminhoCertificado(CaminhoCert);
                                    			ConsultaNFe.setPastaConfig(cPastaConf);
                                    			contRetorno = NFeConsultaStatusServicoA1.ConsultaSituacao(null);

                                    			// readXmlFromString also logs the cStat and xMotivo
                                    			// it found.
                                    			SitNfe = readXmlFromString(contRetorno);

                                    			// Example: cStat "100" renames I_nota_fiscal.xml to
                                    			// NFE_I_nota_fiscal.xml in the save folder and marks
                                    			// the message seen.
                                    			if("100".equals(SitNfe))
                                    			{
                                    				File ArqDestino = new File(cPastaSalvaXml + "/NFE_" +  NomeArq);                                                      
                                    				messages[i].setFlag(Flags.Flag.SEEN, true);

                                    				if(fos != null){
                                    					fos.flush();
                                    					fos.close();
                                    				}
                                                    
                                                    fos.close();
                                                    
                                                    if(f.exists() && f.isFile()){  
                                                    	f.renameTo(ArqDestino);
                                                    	                                                        
                                                    }

                                                    
                                    			}else if("999".equals(SitNfe)){
                                    				
                                    				// Situation "999" deletes the converted file and
                                    				// sets SEEN back to false, so the next run downloads
                                    				// the attachment again.
                                    				fos.close();
                                    				if(f.exists() && f.isFile()){                                                        
                                                        f.delete();
                                                        
                                                    }

                                    				messages[i].setFlag(Flags.Flag.SEEN, false);
                                    			}
                                    			else
                                    			{
                                    				// Any other situation, null included, moves the file
                                    				// to the error folder as NFE_NAUTORIZ_I_<name> and
                                    				// marks the message seen, so it is not retried.
                                    				File ArqDestino = new File(cPastaErro + "/NFE_NAUTORIZ_" +  NomeArq);                                                      
                                    				messages[i].setFlag(Flags.Flag.SEEN, true);

                                    				if(fos != null){
                                    					fos.flush();
                                    					fos.close();
                                    				}
                                                                                                       
                                                    fos.close();
                                                    if(f.exists() && f.isFile()){                                                        
                                                       f.renameTo(ArqDestino);                                                        
                                                    }                                                   
                                    			}                                                
                                                                                        
                                                fos.close();
                                                
                                                                                        

                                    		}else{

                                    			// A service status other than "107" deletes the file
                                    			// and leaves the message unseen for the next run.
                                    			messages[i].setFlag(Flags.Flag.SEEN, false);	                                    
                                                fos.close();
                                                if(f.exists() && f.isFile()){                                                        
                                                    f.delete();                                                   
                                                }                                                
                                    			
                                    			messages[i].setFlag(Flags.Flag.SEEN, false);

                                    			// A numeric status of 200 or more logs the service's
                                    			// xMotivo; a lower one logs a message naming the
                                    			// state by key prefix. A null or non-numeric status
                                    			// makes parseInt throw, which the per-message catch
                                    			// logs after the file has already been deleted.
                                    			if(Integer.parseInt(StatusServico) >= 200){  
                                                    PrintLog.GeraLog(readXmlFromStringDesc(contRetorno));
                                                   
                                                }else{

                                                    // Each test is independent and a prefix in no list
                                                    // logs nothing. Example: status "108" with a key
                                                    // starting "31" logs the MG message.
                                                    if(cUFExtenso.equals("13"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ AM");
                                                    }

                                                    if(cUFExtenso.equals("29"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ BA");
                                                    }

                                                    if(cUFExtenso.equals("23"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ CE");
                                                    }

                                                    if(cUFExtenso.equals("52"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ GO");
                                                    }

                                                    if(cUFExtenso.equals("31"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ MG");
                                                    }

                                                    if(cUFExtenso.equals("50"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ MS");
                                                    }

                                                    if(cUFExtenso.equals("51"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ MT");
                                                    }

                                                    if(cUFExtenso.equals("26"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ PE");
                                                    }

                                                    if(cUFExtenso.equals("41"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ PR");
                                                    }

                                                    if(cUFExtenso.equals("43"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ RS");
                                                    }

                                                    if(cUFExtenso.equals("35"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ SP");
                                                    }

                                                    // These three prefixes share one message, and the
                                                    // longer list below shares another.
                                                    if(cUFExtenso.equals("21") || cUFExtenso.equals("15") || cUFExtenso.equals("22"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ VIRTUAL AMBIENTE NACIONAL (SVAN)");
                                                    }                                                  

                                                    if(cUFExtenso.equals("32") || cUFExtenso.equals("12") || cUFExtenso.equals("27") || cUFExtenso.equals("16") || cUFExtenso.equals("53") || cUFExtenso.equals("25") || cUFExtenso.equals("33") || cUFExtenso.equals("11") || cUFExtenso.equals("14") || cUFExtenso.equals("42") || cUFExtenso.equals("28") || cUFExtenso.equals("17") || cUFExtenso.equals("24"))
                                                    {
                                                      PrintLog.GeraLog("Serviço NFE Indisponível SEFAZ VIRTUAL RS (SVRS)");
                                                    }	                                                     		

                                                }

                                    		}

                                    	}else{ 

                                    		/* Validação Serviço Nfe */
                                    		NfeConsultaStatusServicoA3 ConsultaNFe = new NfeConsultaStatusServicoA3();
                                    		// Any TipoCertif other than "1" skips the service
                                    		// status check and queries the situation directly,
                                    		// with the same outcomes as above: "100" files as
                                    		// NFE_, "999" deletes and leaves unseen, anything else
                                    		// goes to the error folder.
                                    		ConsultaNFe.setChaveNFE(chaveDanfe);
                                    		ConsultaNFe.setSenhaCertificado(SenhaCertif);
                                    		ConsultaNFe.setPastaConfig(cPastaConf);
                                    		contRetorno = NfeConsultaStatusServicoA3.ConsultaSituacao(null);
                                    		SitNfe = readXmlFromString(contRetorno);

                                    		if("100".equals(SitNfe)){
                                    			File ArqDestino = new File(cPastaSalvaXml + "/NFE_" +  NomeArq);                                                      
                                    			messages[i].setFlag(Flags.Flag.SEEN, true);

                                    			if(fos != null){
                                            		fos.flush();
                                            		fos.close();
                                        		}
                                    			
                                                fos.close();                                                
                                                if(f.exists() && f.isFile()){                                                        
                                                    f.renameTo(ArqDestino);
                                                }
                                                
                                                fos.close();

                                    		}
                                    		else if("999".equals(SitNfe))
                                    		{
                                    		  fos.close();
                                    		  if(f.exists() && f.isFile()){                                                        
                                                    f.delete();                                                      
                                              }  	
                                    		  messages[i].setFlag(Flags.Flag.SEEN, false);
                                    		}
                                    		else
                                    		{
                                    			File ArqDestino = new File(cPastaErro + "/NFE_NAUTORIZ_" +  NomeArq);                                                      
                                    			messages[i].setFlag(Flags.Flag.SEEN, true);

                                    			if(fos != null){
                                        			fos.flush();
                                        			fos.close();
                                    			}
                                    			
                                                fos.close();
                                                if(f.exists() && f.isFile()){                                                        
                                                    f.renameTo(ArqDestino);
                                                }
                                    		}                                    		

                                            fos.close();
                                            

                                    	}

                                    }else{

                                    	// A non-null key here can only be a CTe key, since an NFe
                                    	// with a key took the branch above; a null key sends the
                                    	// file to the error folder as ARQ_NAO_VALID_SRF_I_<name>.
                                    	if(chaveDanfe != null){

                                    		// Recomputed the same way as before; f's name already
                                    		// has no spaces, so the value does not change.
                                    		NomeArq = f.getName();                                                
                                			NomeArq = NomeArq.replaceAll(" ", "_");

                                			/* Validação Serviço CTE */
                                                        ConsultaStatusServCTe ConsultaStatusCte = new ConsultaStatusServCTe();
                                			ConsultaStatusCte.setChaveNFE(chaveDanfe);
                                			ConsultaStatusCte.setSerieCTE(serieDanfe);
                                			ConsultaStatusCte.setSenhaCertificado(SenhaCertif);
                                			ConsultaStatusCte.setCaminhoCertificado(CaminhoCert);
                                			ConsultaStatusCte.setPastaConfig(cPastaConf);
                                			contRetorno = ConsultaStatusServCTe.ConsultaSituacao(null);

                                			// The CTe status is read from a retConsStatServCte
                                			// element, a different tag from the NFe status reply.
                                			StatusServico = readXmlFromStringStatusCte(contRetorno);

                                			// As for NFe, only "107" leads on to the CTe situation
                                			// query.
                                			if("107".equals(StatusServico)){

                                				CTeConsultaStatusServicoA1 ConsultaCTe = new CTeConsultaStatusServicoA1();
                                				ConsultaCTe.setChaveNFE(chaveDanfe);
                                				ConsultaCTe.setSerieCTE(serieDanfe);
                                				ConsultaCTe.setSenhaCertificado(SenhaCertif);
                                				ConsultaCTe.setCaminhoCertificado(CaminhoCert);
                                				ConsultaCTe.setPastaConfig(cPastaConf);
                                				contRetorno = CTeConsultaStatusServicoA1.ConsultaSituacaoCTe(null);
                                				SitCte = readXmlFromStringCTe(contRetorno);

                                                // CTe has no "999" case: any value other than "100",
                                                // null included, moves the file to the error folder
                                                // and marks the message seen.
                                                if("100".equals(SitCte))
                                                {
                                                     File ArqDestino = new File(cPastaSalvaXml + "/CTE_" +  NomeArq);                                                      
                                                     messages[i].setFlag(Flags.Flag.SEEN, true);

                                                     if(fos != null){
                                                         fos.flush();
                                                         fos.close();
                                                     }
                                                     
                                                     fos.close();
                                                     if(f.exists() && f.isFile()){                                                        
                                                         f.renameTo(ArqDestino);
                                                     }
                                                     
                                                }
                                                else
                                                {
                                                    File ArqDestino = new File(cPastaErro + "/CTE_NAUTORIZ_" +  NomeArq);                                                      
                                                    messages[i].setFlag(Flags.Flag.SEEN, true);
                                                    
                                                    if(fos != null){
                                                        fos.flush();
                                                        fos.close();
                                                    }
                                                    
                                                    fos.close();
                                                    if(f.exists() && f.isFile()){                                                        
                                                        f.renameTo(ArqDestino);
                                                    }
                                                }                                                

                                			}else{

                                				// A status other than "107" deletes the file and
                                				// leaves the message unseen for the next run; no
                                				// number is parsed here, so a null status goes
                                				// straight to the state messages.
                                				messages[i].setFlag(Flags.Flag.SEEN, false);
                                				
                                                fos.close();
                                                if(f.exists() && f.isFile()){                                                        
                                                    f.delete();
                                                }                                                
                                				
                                				messages[i].setFlag(Flags.Flag.SEEN, false);

                                				/* UF do emitente pelos dois primeiros digitos da chave */
                                				cUFExtenso = chaveDanfe.length() >= 2 ? chaveDanfe.substring(0, 2) : "";

                                				// The length guard above gives an empty prefix for a
                                				// key shorter than two characters, which matches
                                				// none of these tests, so nothing is logged.
                                				if(cUFExtenso.equals("31"))
                                				{
                                					PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ MG");
                                				}

                                				if(cUFExtenso.equals("35"))
                                				{
                                					PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ SP");
                                				}

                                                if(cUFExtenso.equals("43"))
                                                {
                                                  PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ RS");
                                                }

                                                if(cUFExtenso.equals("50"))
                                                {
                                                  PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ MS");
                                                }

                                				if(cUFExtenso.equals("51"))
                                				{
                                					PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ MT");
                                				}

                                                if(cUFExtenso.equals("41"))
                                                {
                                                  PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ PR");
                                                }

                                                // The CTe state groups differ from the NFe ones: for
                                                // example 13 and 29 fall under SVRS here but have
                                                // their own messages for NFe.
                                                if(cUFExtenso.equals("26") || cUFExtenso.equals("14") || cUFExtenso.equals("16"))
                                                {
                                                  PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ VIRTUAL SP (SVSP)");
                                                }
                                                
                                                if(cUFExtenso.equals("27") || cUFExtenso.equals("13") || cUFExtenso.equals("29") || cUFExtenso.equals("23") || cUFExtenso.equals("32") || cUFExtenso.equals("52") || cUFExtenso.equals("21") || cUFExtenso.equals("25") || cUFExtenso.equals("22") || cUFExtenso.equals("33") || cUFExtenso.equals("24") || cUFExtenso.equals("11") || cUFExtenso.equals("42") || cUFExtenso.equals("28") || cUFExtenso.equals("17"))
                                                {
                                                  PrintLog.GeraLog("Serviço CTe Indisponível SEFAZ VIRTUAL RS (SVRS)");
                                                }

                                			}

                                    	}else{

                                    		File ArqDestino = new File(cPastaErro + "/ARQ_NAO_VALID_SRF_" +  NomeArq);                                                      
                                                // Marked seen, so a file without a usable key is not
                                                // downloaded again.
                                                messages[i].setFlag(Flags.Flag.SEEN, true);
                                                
                                                if(fos != null){
                                                    fos.flush();
                                                    fos.close();
                                                }
                                     
                                                fos.close();
                                                if(f.exists() && f.isFile()){                                                        
                                                    f.renameTo(ArqDestino);
                                                }

                                    	}

                                    }

                                }else{

                                    // Non-XML attachment: the message is marked seen and the
                                    // renamed file deleted, so only XML attachments stay on disk.
                                    messages[i].setFlag(Flags.Flag.SEEN, true);
                                    
                                    fos.close();
                                    if(RenFile.exists() && RenFile.isFile()){                                                        
                                        RenFile.delete();
                                    }

                                }

                            }                    




                        }
                    }else{
                        // Text-only messages end here; they are logged by subject and this code
                        // changes no flag on them.
                        String message = " - Esta mensagem está com formatação errada! Favor solicitar o reenvio.";	                        
                         PrintLog.GeraLog(messages[i].getSubject() + message);
                    }

                }
                catch (Exception e) {                        
                    // Only the exception text is logged; the loop continues with the next message.
                    PrintLog.GeraLog(e.toString());
                }	

        }  
            
            /* Closes the folder and the store */
            folder.close(true);
            // folder.close(true) just above also expunges messages flagged deleted, and this code
            // flags none; the store is closed after its folder.
            store.close();
            Log.FinalizaLOG("");
        }


	
	
	/**
	 * Parses a situation reply held as text and returns cStat of the last retConsSitNFe element,
	 * logging it with its xMotivo. A reply without that element gives null, a reply that does not
	 * parse is logged and gives null, and a null argument throws from getBytes before the try and
	 * reaches the caller.
	 */
	private static String readXmlFromString(String contRetorno) throws ParserConfigurationException, SAXException, IOException  {	
		
    	String cStatus = null;
    	String cMotivo = null;
    
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

    	dbf.setIgnoringComments(true);
    	dbf.setIgnoringElementContentWhitespace(true);
    	// Coalescing turns CDATA sections into text joined with the text around them, so
    	// getTagValue reads the tag's whole text as one node.
    	dbf.setCoalescing(true);
    	dbf.setExpandEntityReferences(true);
    
    	DocumentBuilder db = dbf.newDocumentBuilder();
    	db.isValidating();
    	
    	ByteArrayInputStream is  = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));
    	
    	try {
    		Document strXML = db.parse(is);      
    		NodeList nlConsulta = strXML.getElementsByTagName("retConsSitNFe");
        
    		// When several elements match, the loop keeps the values of the last one.
    		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

    		
    			Node nNode = nlConsulta.item(temp);

    			if (nNode.getNodeType() == Node.ELEMENT_NODE) {

    				Element eElement = (Element) nNode;

    				cStatus = getTagValue("cStat", eElement);
    				cMotivo = getTagValue("xMotivo", eElement); 

    			}
    		}

    		PrintLog.GeraLog("Situação NFe: " + cStatus + " - " + cMotivo); 
    		return cStatus;

    	}
    	catch (Exception e)
    	{
    		PrintLog.GeraLog(e.toString());
    		PrintLog.GeraLog("Função readXmlFromString");
    		return cStatus;
    	}

	}

    /**
     * Same steps as readXmlFromString but for retConsSitCTe and with a default parser; returns
     * cStat, or null when the element is missing or parsing fails, and a null argument throws
     * before the try.
     */
    private static String readXmlFromStringCTe(String contRetorno) throws ParserConfigurationException, SAXException, IOException {	
		
    	String cStatus = null;
    	String cMotivo = null;
    
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	DocumentBuilder db = dbf.newDocumentBuilder();

    	ByteArrayInputStream is  = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));

    	try {
    		Document strXML = db.parse(is);      
    		NodeList nlConsulta = strXML.getElementsByTagName("retConsSitCTe");
        
    		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

    			Node nNode = nlConsulta.item(temp);
    			if (nNode.getNodeType() == Node.ELEMENT_NODE) {

    				Element eElement = (Element) nNode;

    				cStatus = getTagValue("cStat", eElement);
    				cMotivo = getTagValue("xMotivo", eElement); 

    			}
    		}

    		PrintLog.GeraLog("Situação CTe: " + cStatus + " - " + cMotivo); 
    		return cStatus;

    	}
    	catch (Exception e)
    	{
    		PrintLog.GeraLog(e.toString());
    		PrintLog.GeraLog("Função readXmlFromStringCTe");
    		return cStatus;
    	}

	}    
	
	
    /**
     * Returns cStat of the last retConsStatServ element in a status reply. The reply is trimmed
     * first, since whitespace before an XML declaration makes the parse fail; a null reply throws
     * inside the try and gives null.
     */
    private static String readXmlFromStringStatus(String contRetorno) throws ParserConfigurationException, SAXException, IOException {	

    	String cStatus = null;
        
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // getElementsByTagName matches the full tag name, so a reply that uses a default namespace
        // without prefixes is still found by its plain name.
        factory.setNamespaceAware( true );
    	
    	try {

            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document strXML = builder.parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));
    		
    		
    		NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");

    		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

    			Node nNode = nlConsulta.item(temp);
    			if (nNode.getNodeType() == Node.ELEMENT_NODE) {

    				Element eElement = (Element) nNode;
    				cStatus = getTagValue("cStat", eElement);
    			}
    		}    		
    		return cStatus;
    	}
    	catch (Exception e)
    	{
    		PrintLog.GeraLog(e.toString());
    		PrintLog.GeraLog("Função readXmlFromStringStatus");
    		return cStatus;
    	}

	}

    /**
     * Returns xMotivo of the last retConsStatServ element, which main logs when the status is 200
     * or more; parsing follows readXmlFromStringStatus, trim included.
     */
    private static String readXmlFromStringDesc(String contRetorno) throws ParserConfigurationException, SAXException, IOException {	
		
    	String cMotivoOFF = null;
    	final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware( true );

    	try {    		
    		
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document strXML = builder.parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));
        	
    		NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServ");
                
    		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

    			Node nNode = nlConsulta.item(temp);
    			if (nNode.getNodeType() == Node.ELEMENT_NODE) {

    				Element eElement = (Element) nNode;

    				cMotivoOFF = getTagValue("xMotivo", eElement); 
                    

    			}
    		}
                
    		return cMotivoOFF;
    	}
    	catch (Exception e)
    	{
    		PrintLog.GeraLog(e.toString());
    		PrintLog.GeraLog("Função readXmlFromStringStatus");
    		return cMotivoOFF;
    	}
	}

    /**
     * Returns cStat of the last retConsStatServCte element in a CTe status reply; unlike
     * readXmlFromStringStatus it does not trim, and a null reply throws from getBytes before the
     * try.
     */
    private static String readXmlFromStringStatusCte(String contRetorno) throws ParserConfigurationException, SAXException, IOException {	
        	
    String cStatus = null;
    
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	DocumentBuilder db = dbf.newDocumentBuilder();
        
    	ByteArrayInputStream is  = new ByteArrayInputStream(contRetorno.getBytes("UTF-8"));
    	
    	try {
    		Document strXML = db.parse(is);
    		NodeList nlConsulta = strXML.getElementsByTagName("retConsStatServCte");

    		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {

    			Node nNode = nlConsulta.item(temp);
    			if (nNode.getNodeType() == Node.ELEMENT_NODE) {

    				Element eElement = (Element) nNode;
    				cStatus = getTagValue("cStat", eElement);
    			}
    		}    		

    		return cStatus;
    	}
    	catch (Exception e)
    	{
    		PrintLog.GeraLog(e.toString());
    		PrintLog.GeraLog("Função readXmlFromStringStatusCte");
    		return cStatus;
    	}

	}    

	/**
	 * Parses the attachment file and returns serie from the last ide element, or null when there
	 * is none or the parse fails.
	 */
	private static String readSerieXmlFile(File cArquivo) throws IOException {

		String SerieNFE = null;

		try{

			if(cArquivo.getName() != "null"){

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				/* Bloqueia entidades externas do anexo recebido */
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);		

				// normalize merges adjacent text nodes, so getTagValue's read of the first child
				// returns the tag's whole text.
				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("ide");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;						
						SerieNFE = getTagValue("serie", eElement);

					}

				}

			}

			return SerieNFE;
		}
		catch(Exception e){
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readSerieXmlFile");
			return SerieNFE;
		}		

	}

	/**
	 * Returns chCTe from the last infProt element of the attachment; a file without that block, or
	 * one that fails to parse, gives null, and main then files it as ARQ_NAO_VALID_SRF_.
	 */
	private static String readXmlFileCte(File cArquivo) throws IOException {

		String chaveNFE = null;

		try{

			if(cArquivo.getName() != "null"){

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				/* Bloqueia entidades externas do anexo recebido */
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);		

				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("infProt");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						chaveNFE = getTagValue("chCTe", eElement);

					}

				}

			}

			return chaveNFE;
		}
		catch(Exception e){
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlFileCte");
			return chaveNFE;
		}		

	}
	
    /**
     * Returns chNFe from the last infProt element of the attachment, or null when there is none or
     * the parse fails; an NFe with a null key goes to the error folder as ARQ_NAO_VALID_SRF_.
     */
    private static String readXmlFile(File cArquivo) throws IOException {

		String chaveNFE = null;

		try{

			if(cArquivo.getName() != "null"){

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				/* Bloqueia entidades externas do anexo recebido */
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);		

				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("infProt");

				for (int temp = 0; temp < nList.getLength(); temp++) {

					Node nNode = nList.item(temp);
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

						Element eElement = (Element) nNode;

						chaveNFE = getTagValue("chNFe", eElement);

					}

				}

			}

			return chaveNFE;
		}
		catch(Exception e){
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função readXmlFile");
			return chaveNFE;
		}		

	}
	
	/**
	 * Classifies a file as "CTe" when it holds any CTe element, else "Nfe" when it holds an
	 * nfeProc element, else null; CTe wins when both are present. A parse failure is logged with
	 * the file name and also gives null, since both flags stay false.
	 */
	private static String readTipoXmlFile(File cArquivo) throws IOException {


		String TipoArquivo = null;				

		boolean logCTe = false;

		boolean logNFe = false;

		try{

			if(cArquivo.getName() != "null"){

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				/* Bloqueia entidades externas do anexo recebido */
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(cArquivo);		

				doc.getDocumentElement().normalize();

				NodeList nodeCTe = doc.getElementsByTagName("CTe");
				
				NodeList nodeNFe = doc.getElementsByTagName("nfeProc");				

				// Names are matched exactly and case-sensitively, so a file with an NFe element
				// but no nfeProc wrapper counts as neither type.
				logCTe = nodeCTe.getLength() > 0;	

				logNFe = nodeNFe.getLength() > 0;

			}

		} catch (Exception e) {

			PrintLog.GeraLog("Não Foi possível ler o Arquivo: " + cArquivo.getName() + ". Formato inválido");	
			PrintLog.GeraLog("Função readTipoXmlFile");

		} 

		if(logCTe){
			TipoArquivo = "CTe";
		}else if(logNFe){
			TipoArquivo = "Nfe";
		}
		

		return TipoArquivo; 
		
	}
	
	/**
	 * Returns the node value of the first child of the first descendant named sTag. A missing tag
	 * or one with no children raises NullPointerException, which is logged with the tag name and
	 * gives null; a first child that is an element also gives null, since elements have no node
	 * value.
	 */
	private static String getTagValue(String sTag, Element eElement) throws IOException {

		String cRetorno = null;

		try
		{

			NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
			Node nValue = nlList.item(0);		
			cRetorno = nValue.getNodeValue();

		} 
		catch(Exception e) 
		{			
			PrintLog.GeraLog(e.toString());
			PrintLog.GeraLog("Função getTagValue" + " - " +  "TAG: " + sTag);
		}

		return cRetorno;

	}
	
    /**
     * Returns the text after the last dot, or an empty string when there is none: "a.b.XML" gives
     * "XML", "LEIAME" gives "", and a name ending in a dot also gives "".
     */
    private static String getExtensao(String caminho){
        int pos = caminho.lastIndexOf('.');
        if(pos > -1)
            return caminho.substring(pos+1);
        return "";
    }
    

    /**
     * Parses the parameter file and returns one tag of the first ttDadosXMLLoader element, chosen
     * by iTipo 1 to 12. An unknown iTipo, a file without that element, or a parse failure gives
     * null, and the file is parsed again on each call.
     */
    public static String readXmlParam(File cArquivo, int iTipo) throws IOException {

    	
    		try{

    			if(cArquivo.getName() != "null"){

    				/* Abre o Arquivo */
    				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    				Document doc = dBuilder.parse(cArquivo);
    				
    				doc.getDocumentElement().normalize();

    				NodeList nList = doc.getElementsByTagName("ttDadosXMLLoader");	

    				for (int temp = 0; temp < nList.getLength(); temp++) {

    					Node nNode = nList.item(temp);

    					if (nNode.getNodeType() == Node.ELEMENT_NODE) {

    						Element eElement = (Element) nNode;

    						// iTipo numbers do not follow the tag numbers: 1 reads param_6, 4
    						// reads param_3 and 10 reads param_1; main uses 1 to 11, and 12 maps
    						// to param_10.
    						switch (iTipo) {
    							case 1:   return getTagValue("param_6", eElement);  
    							case 2:   return getTagValue("param_7", eElement);  
    							case 3:   return getTagValue("param_8", eElement); 
    							case 4:   return getTagValue("param_3", eElement);
    							case 5:   return getTagValue("param_12", eElement); 
    							case 6:   return getTagValue("param_11", eElement); 
    							case 7:   return getTagValue("param_9", eElement); 			
    							case 8:   return getTagValue("param_4", eElement); 
    							case 9:   return getTagValue("param_5", eElement); 
    							case 10:   return getTagValue("param_1", eElement); 
    							case 11:   return getTagValue("param_2", eElement); 
    							case 12:   return getTagValue("param_10", eElement); 			
    						}
    					}
    				}
    			}

    			// Reached when no ttDadosXMLLoader element exists or iTipo is outside 1 to 12.
    			return null;

    		}
    		catch(Exception e)
    		{
    			PrintLog.GeraLog(e.toString());
    			PrintLog.GeraLog("Função readXmlParam");
    			return null;

    		}		
    }

	
	/**
	 * Copies a file line by line as UTF-8 into I_<name> inside cDirEntrada, removes a fixed
	 * character sequence from each line, then deletes the input and returns the copy. Line ends
	 * become the platform separator, the output always ends with one, and an existing I_ file is
	 * overwritten.
	 */
	public static File Conversor(File cArqEntrada, String cDirEntrada) throws Exception {
	    
	    File cArqSaida = new File(cDirEntrada + "/I_" + cArqEntrada.getName());
	    
	    // A failed open, read or write closes whichever of the two files is already open.
	    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(cArqEntrada), "UTF-8"));
	         BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cArqSaida), "UTF-8"))) {
	    
	        String linha = br.readLine();
	    
	        String ListaLinhas = null;
	    
	        while (linha != null) {
	        
	            ListaLinhas = linha;
	        
	            // Every occurrence of this literal sequence is removed, wherever it sits in the
	            // line, not only at the start of the file.
	            ListaLinhas = ListaLinhas.replace("ï»¿", "");				
	        
	            bw.write(ListaLinhas);
	        
	            bw.newLine();			    
	        
	            linha = br.readLine();
	        }
	    
	        bw.flush();
	        bw.close();
	        bw.close();
	    
	        try{
	            br.close();
	        }
	        catch(Exception e)
	        {
	            PrintLog.GeraLog(e.toString());
	        }
	    
	        // The input is deleted only after the copy has been fully written and closed, so a
	        // failed read or write leaves the original in place.
	        if(cArqEntrada.exists() && cArqEntrada.isFile()){                                                        
	            cArqEntrada.delete();
	        }                         
	    
	        bw.close();
	    
	        return cArqSaida;
	    }
	}

	/* Decodifica os parametros em Base64 e remove caracteres indesejados */
    
    public static void descriptoGrafaArquivo(String[] args) throws IOException
    {
        /* Decode */
        DeCriptohost = Base64Coder.decodeString(Criptohost);
        // Each DeCripto* field is built from its Cripto* counterpart that main read earlier, so
        // this must run after those readXmlParam calls.
        DeCriptouser = Base64Coder.decodeString(Criptouser);
        DeCriptopassword = Base64Coder.decodeString(Criptopassword);
        
        DeCriptocPastaSalvaXml = Base64Coder.decodeString(CriptocPastaSalvaXml);
        DeCriptoTipoCertif = Base64Coder.decodeString(CriptoTipoCertif);
        DeCriptoSenhaCertif = Base64Coder.decodeString(CriptoSenhaCertif);
        DeCriptoCaminhoCert = Base64Coder.decodeString(CriptoCaminhoCert);
        DeCriptocPastaErro = Base64Coder.decodeString(CriptocPastaErro);
        DeCriptocPastaConf = Base64Coder.decodeString(CriptocPastaConf);
        DeCriptocEpCodigo = Base64Coder.decodeString(CriptocEpCodigo);
        DeCriptocEstabCodigo = Base64Coder.decodeString(CriptocEstabCodigo);
        
        /* Remove caracteres de controle */
        DeCriptohost = (DeCriptohost.replaceAll("\\p{Cc}", ""));
        // \p{Cc} matches each character in the Unicode control category, so tabs, line breaks and
        // NUL characters left after decoding are removed, even inside a password.
        DeCriptouser = (DeCriptouser.replaceAll("\\p{Cc}", ""));
        DeCriptopassword = (DeCriptopassword.replaceAll("\\p{Cc}", ""));
        
        DeCriptocPastaSalvaXml = (DeCriptocPastaSalvaXml.replaceAll("\\p{Cc}", ""));
        DeCriptoTipoCertif = (DeCriptoTipoCertif.replaceAll("\\p{Cc}", ""));
        DeCriptoSenhaCertif = (DeCriptoSenhaCertif.replaceAll("\\p{Cc}", ""));
        DeCriptoCaminhoCert = (DeCriptoCaminhoCert.replaceAll("\\p{Cc}", ""));
        DeCriptocPastaErro = (DeCriptocPastaErro.replaceAll("\\p{Cc}", ""));
        DeCriptocPastaConf = (DeCriptocPastaConf.replaceAll("\\p{Cc}", ""));
        DeCriptocEpCodigo = (DeCriptocEpCodigo.replaceAll("\\p{Cc}", ""));
        DeCriptocEstabCodigo = (DeCriptocEstabCodigo.replaceAll("\\p{Cc}", ""));
        
        /* Remove o texto "&#0;" */
        DeCriptohost = (DeCriptohost.replaceAll("&#0;", ""));
        // replaceAll reads "&#0;" as a regex, but it holds no special characters, so only that
        // literal text matches; a decoded value "abc&#0;" becomes "abc".
        DeCriptouser = (DeCriptouser.replaceAll("&#0;", ""));
        DeCriptopassword = (DeCriptopassword.replaceAll("&#0;", ""));
        
        DeCriptocPastaSalvaXml = (DeCriptocPastaSalvaXml.replaceAll("&#0;", ""));
        DeCriptoTipoCertif = (DeCriptoTipoCertif.replaceAll("&#0;", ""));
        DeCriptoSenhaCertif = (DeCriptoSenhaCertif.replaceAll("&#0;", ""));
        DeCriptoCaminhoCert = (DeCriptoCaminhoCert.replaceAll("&#0;", ""));
        DeCriptocPastaErro = (DeCriptocPastaErro.replaceAll("&#0;", ""));
        DeCriptocPastaConf = (DeCriptocPastaConf.replaceAll("&#0;", ""));
        DeCriptocEpCodigo = (DeCriptocEpCodigo.replaceAll("&#0;", ""));
        DeCriptocEstabCodigo = (DeCriptocEstabCodigo.replaceAll("&#0;", ""));
        
    }
	
}
