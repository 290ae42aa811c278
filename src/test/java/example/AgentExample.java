package example;

import com.zoho.ear.agent.kmsagent.util.KMSAgentConfiguration;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMaster;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMasterInterface;
import com.zoho.ear.common.util.CipherHandler;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.nio.charset.StandardCharsets;

/**
 * The README's example: the standalone KMS agent encrypts the text given on the command line
 * under a key of its own, kept under this caller's master key, and decrypts it again.
 */
public class AgentExample implements KMSAgentMasterInterface {

	/** The caller's master key and iv, made once per run. */
	private static final KMSAgentMaster MASTER = new KMSAgentMaster(RandomGenerator.getAESKey(), RandomGenerator.getAESIV());

	@Override
	public KMSAgentMaster getMasterKey() {
		return MASTER;
	}

	public static void main(String[] args) throws Exception {
		KMSAgentConfiguration.setKMSMasterInterfaceClass(AgentExample.class.getName());
		String keytoken = "example-keytoken";
		byte[] cipherText = CipherHandler.generateCipher(keytoken, 1, "AES/CTR/NoPadding").doFinal(String.join(" ", args).getBytes(StandardCharsets.UTF_8));
		byte[] text = CipherHandler.generateCipher(keytoken, 0, "AES/CTR/NoPadding").doFinal(cipherText);
		System.out.println("cipher text: " + HexConverterUtil.BASE16_ENCODE(cipherText));
		System.out.println("text back:   " + new String(text, StandardCharsets.UTF_8));
	}
}
