// Stand-in for the Live SDK (not served): what an upload does with a same-named file.
package com.microsoft.live;

public enum OverwriteOption {
	Overwrite, DoNotOverwrite
}
