import shutil,os,re,sys,zipfile,subprocess,glob
repo,pkg=sys.argv[1],sys.argv[2]
T='target';A=T+'/aar';G=T+'/generated-sources/r';FW='/usr/share/android-framework-res/framework-res.apk'
def rd(p):return open(p,encoding='utf-8').read()
def wr(p,s):
 os.makedirs(os.path.dirname(p),exist_ok=True);open(p,'w',encoding='utf-8').write(s)
fw=set(re.findall(r'android:attr/(\w+): flags=0x4',subprocess.run(['aapt','d','resources',FW],capture_output=True,text=True).stdout))
libs=[];seen=set()
for g,a,v,s in re.findall(r'([\w.\-]+):([\w.\-]+):aar:([\w.\-]+):(\w+)',rd(A+'/tree.txt')):
 if (g,a) in seen:continue
 seen.add((g,a));n=g+'_'+a;d=A+'/x/'+n
 if not os.path.isdir(d):zipfile.ZipFile('%s/%s/%s/%s/%s-%s.aar'%(repo,g.replace('.','/'),a,v,a,v)).extractall(d)
 out=T+('/test-classes' if s=='test' else '/classes');st=out+'/.aar_'+n
 if not os.path.exists(st):
  for j in [d+'/classes.jar']+glob.glob(d+'/libs/*.jar'):
   if os.path.exists(j):zipfile.ZipFile(j).extractall(out)
  wr(st,'')
 if s!='test':libs.append(d)
shutil.rmtree(A+'/res',True)
res=[('app','src/main/res')]+[(os.path.basename(d),d+'/res') for d in libs if os.path.isdir(d+'/res')]
files=[]
for n,r in res:
 for f in sorted(glob.glob(r+'/*/*.xml')):
  q=os.path.basename(os.path.dirname(f));m=re.search(r'-v(\d+)$',q)
  if m and int(m.group(1))>29:continue
  files.append((f,'%s/res/%s/%s/%s'%(A,n,q,os.path.basename(f)),q.startswith('values'),rd(f)))
 for f in glob.glob(r+'/*/*'):
  if not f.endswith('.xml'):
   t='%s/res/%s/%s'%(A,n,os.path.relpath(f,r))
   os.makedirs(os.path.dirname(t),exist_ok=True);shutil.copyfile(f,t)
mac={}
for f,t,v,s in files:
 if v:mac.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',s))
def um(s):
 for _ in range(5):s=re.sub(r'@macro/([\w.]+)',lambda m:mac.get(m.group(1),m.group(0)),s)
 return s
def aa(m):return m.group(0) if m.group(1) in fw else ''
def at(k):
 t=k.group(0);n=re.search(r'name="android:(\w+)"',t)
 if not n:return t
 n=n.group(1);e=t[-2:] if t.endswith('/>') else '>'
 return '<attr name="android:%s"%s'%(n,e) if n in fw else '<attr name="android_%s" format="float"%s'%(n,e)
def st(m):return re.sub(r'<attr\b[^>]*>',at,m.group(0))
for f,t,v,s in files:
 s=um(s)
 if v:
  s=re.sub(r'<macro name=[^>]*>[^<]*</macro>','',s)
  s=re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)',r'<item type="id" name="\1"/>',s)
  s=re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',r'<item type="dimen" format="fraction" name="\1">\2</item>',s)
  s=re.sub(r'<declare-styleable.*?</declare-styleable>',st,s,flags=re.S)
  s=re.sub(r'<item name="android:(\w+)"[^>]*>.*?</item>',aa,s,flags=re.S)
 else:
  s=s.replace('="@id/','="@+id/')
  s=re.sub(r'\sandroid:(\w+)="[^"]*"',aa,s)
 wr(t,s)
subprocess.run('rm -rf '+G,shell=True);os.makedirs(G)
c=['aapt','package','-f','-m','--auto-add-overlay','--max-res-version','29','-M','src/main/AndroidManifest.xml','-I',FW,'-J',G,'--output-text-symbols',A,'-F',A+'/resources.ap_']
if os.path.isdir('src/main/assets'):c+=['-A','src/main/assets']
for n,r in res:c+=['-S','%s/res/%s'%(A,n)]
subprocess.run(c,check=True)
sym={}
for l in rd(A+'/R.txt').splitlines():
 p=l.split(' ',3);sym[(p[1],p[2])]=l
R={}
for d in libs:
 if not os.path.exists(d+'/R.txt'):continue
 p=re.search(r'package="([^"]+)"',rd(d+'/AndroidManifest.xml')).group(1)
 if p==pkg:continue
 for l in rd(d+'/R.txt').splitlines():
  q=l.split(' ',3)
  if len(q)<4:continue
  l=sym.get((q[1],q[2])) or (q[0]+' '+q[1]+' '+q[2]+(' {}' if q[0]!='int' else ' 0'))
  R.setdefault(p,{}).setdefault(q[1],set()).add(l)
for p,ty in R.items():
 b=['package %s;\npublic final class R {'%p]
 for k,ls in sorted(ty.items()):
  b.append('public static final class %s {'%k)
  for l in sorted(ls):
   q=l.split(' ',3);b.append('public static final %s %s = %s;'%(q[0],q[2],q[3]))
  b.append('}')
 wr('%s/%s/R.java'%(G,p.replace('.','/')),'\n'.join(b)+'}\n')
wr(T+'/test-classes/com/android/tools/test_config.properties','android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'%(os.path.abspath('src/main/AndroidManifest.xml'),os.path.abspath(A+'/resources.ap_'),pkg))
