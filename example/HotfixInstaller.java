import com.adobe.utils.Logger;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * Does the installer's part: the variables of the .properties file named by the
 * argument (names without dollars) are set on the shared proxy, then Logger runs.
 */
public class HotfixInstaller
{
	public static void main(String[] args) throws Exception
	{
		Properties variables = new Properties();
		try (FileInputStream in = new FileInputStream(args[0]))
		{
			variables.load(in);
		}
		// Every line of the properties file becomes a variable, with any dollars in its name
		// dropped by setVariable.
		InstallerProxy proxy = new InstallerProxy();
		for (String name : variables.stringPropertyNames())
		{
			proxy.setVariable(name, variables.getProperty(name));
		}
		// The shared proxy is set before install, as the installer would do.
		CustomCodeAction.installerProxy = proxy;
		new Logger().install(proxy);
	}
}
