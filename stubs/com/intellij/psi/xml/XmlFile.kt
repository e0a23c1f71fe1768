// Stand-in for the IntelliJ Platform's XML PSI: an XML file as one element of text.
package com.intellij.psi.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile

class XmlFile(project: Project, virtualFile: VirtualFile, text: String) : PsiFile(project, virtualFile, text)
